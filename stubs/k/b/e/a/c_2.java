package k.b.e.a;

/**
 * Stand-in for the Flutter engine's binary messenger (a host program, not rebuilt here): the
 * channel between a plug-in and the Dart side. The files only pass it on.
 */
public class c_2 {
}
