// Stand-in for the minified function-reference base (kotlin.jvm.internal.i_2) that ReferenceAdapter extends.
package kotlin.jvm.internal;

public class i_2 {
    public final int arity;
    public final int flags;
    public final Class<?> owner;
    public final Object receiver;
    public final String name;
    public final String signature;

    public i_2(int arity, int flags, Class<?> owner, Object receiver, String name, String signature) {
        this.arity = arity;
        this.flags = flags;
        this.owner = owner;
        this.receiver = receiver;
        this.name = name;
        this.signature = signature;
    }
}
