// Stand-in for the suspend-lambda base (app.coroutinelambda.SuspendLambda) that MapCoroutine extends.
package app.coroutinelambda;

import app.coroutines.Continuation;

public abstract class SuspendLambda implements Continuation {
    public final int arity;
    public final Continuation completion;

    protected SuspendLambda(int arity, Continuation completion) {
        this.arity = arity;
        this.completion = completion;
    }

    public abstract Continuation create(Object value, Continuation completion);

    public abstract Object invokeSuspend(Object result);
}
