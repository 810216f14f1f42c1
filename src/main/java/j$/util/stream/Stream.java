package j$.util.stream;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.BinaryOperator;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.ToDoubleFunction;
import java.util.function.ToIntFunction;
import java.util.function.ToLongFunction;
import java.util.stream.BaseStream;
import java.util.stream.Collector;
import java.util.stream.DoubleStream;
import java.util.stream.IntStream;
import java.util.stream.LongStream;

/**
 * Element pipeline contract. Only toList has a body here; every other operation is left to the
 * implementing class.
 */
public interface Stream<T> extends BaseStream<T, Stream<T>> {

    Stream<T> filter(Predicate<? super T> arg1);

    Stream peek(Consumer arg1);

    Stream sorted();

    Stream map(Function arg1);

    IntStream mapToInt(ToIntFunction arg1);

    LongStream mapToLong(ToLongFunction arg1);

    DoubleStream mapToDouble(ToDoubleFunction arg1);

    Stream flatMap(Function arg1);

    IntStream flatMapToInt(Function arg1);

    LongStream flatMapToLong(Function arg1);

    DoubleStream flatMapToDouble(Function arg1);

    Stream distinct();

    Stream sorted(Comparator comparator);

    /**
     * Consumes the stream through toArray and copies the elements into a fresh ArrayList before
     * wrapping it. The result is unmodifiable and stays the same even if the array from toArray is
     * changed later. An empty stream gives an empty list.
     */
    default List toList() {
        return Collections.unmodifiableList(new ArrayList<>(Arrays.asList(toArray())));
    }

    void forEach(Consumer consumer);

    void forEachOrdered(Consumer consumer);

    Object[] toArray();

    Object[] toArray(IntFunction intFunction);

    Object reduce(Object identity, BinaryOperator binaryOperator);

    Optional reduce(BinaryOperator binaryOperator);

    Object reduce(Object identity, BiFunction function, BinaryOperator binaryOperator);

    Object collect(Supplier supplier, BiConsumer biConsumer, BiConsumer biConsumer2);

    <R, A> R collect(Collector<? super T, A, R> collector);

    Optional min(Comparator comparator);

    Optional max(Comparator comparator);

    long count();

    boolean anyMatch(Predicate arg1);

    boolean allMatch(Predicate arg1);

    boolean noneMatch(Predicate arg1);

    Optional<T> findFirst();

    Optional findAny();

    Stream limit(long n);

    Stream skip(long n);

    Stream takeWhile(Predicate predicate);

    Stream dropWhile(Predicate predicate);
}
