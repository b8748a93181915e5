// Stand-in for AndroidX's ViewModelInitializer (minified name as the files write it; a = the model class).
package e1;

public final class c_2<T> {
    public final Class<T> a;

    public c_2(Class<T> modelClass) {
        this.a = modelClass;
    }
}
