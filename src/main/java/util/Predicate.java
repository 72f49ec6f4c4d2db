/*
 * Generic one-method interface that lambdas can implement, separate from
 * java.util.function.Predicate.
 */
package util;

public interface Predicate<T> {
    //是否满足条件
    boolean test(final T t);
}
