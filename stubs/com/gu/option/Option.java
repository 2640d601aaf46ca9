// Small working replacement for com.gu:option (not served): the members that
// net.rdrei.android.dirchooser's DirectoryChooserFragment calls.
package com.gu.option;

public abstract class Option<T> {

    public static <T> Option<T> some(T value) {
        return new Some<T>(value);
    }

    @SuppressWarnings("unchecked")
    public static <T> Option<T> none() {
        return (Option<T>) None.INSTANCE;
    }

    public static <T> Option<T> option(T value) {
        return value == null ? Option.<T>none() : some(value);
    }

    public abstract T get();

    public abstract void foreach(UnitFunction<T> function);

    static final class Some<T> extends Option<T> {
        private final T value;

        Some(T value) {
            this.value = value;
        }

        public T get() {
            return value;
        }

        public void foreach(UnitFunction<T> function) {
            function.apply(value);
        }
    }

    static final class None extends Option<Object> {
        static final None INSTANCE = new None();

        public Object get() {
            throw new IllegalStateException("None has no value");
        }

        public void foreach(UnitFunction<Object> function) {
        }
    }
}
