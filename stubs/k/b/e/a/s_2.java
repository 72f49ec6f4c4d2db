package k.b.e.a;

/**
 * Stand-in for the Flutter engine's standard message codec (a host program, not rebuilt here);
 * a is its single instance, handed to each view factory.
 */
public final class s_2 {

    public static final s_2 a = new s_2();
}
