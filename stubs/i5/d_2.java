// Stand-in for firebase-database-collection's minified set iterator (i5.d_2) over the iterator b.
package i5;

import java.util.Iterator;

public class d_2 implements Iterator<Object> {
    public final Iterator<Object> b;

    public d_2(Iterator<Object> b) {
        this.b = b;
    }

    @Override
    public boolean hasNext() {
        return b.hasNext();
    }

    @Override
    public Object next() {
        return b.next();
    }
}
