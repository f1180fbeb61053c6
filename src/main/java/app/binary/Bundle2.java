/*
 * Holds an optional head record, raw body and tail record, with the tail set after construction.
 * writeTo passes each non-null one to os.e in head, body, tail order.
 */
package app.binary;

import java.io.IOException;

public class Bundle2 {

    public HeadRecord head;
    public TailRecord tail;
    public RawBlock body;

    public Bundle2(HeadRecord head, RawBlock body) {
        this.head = head;
        this.body = body;
    }

    public void setTail(TailRecord tail) {
        this.tail = tail;
    }
    public void writeTo(gf.d0_2 os) throws IOException {
        if (this.head != null) {
            os.e(this.head);
        }

        if (this.body != null) {
            os.e(this.body);
        }

        if (this.tail != null) {
            os.e(this.tail);
        }

    }
}
