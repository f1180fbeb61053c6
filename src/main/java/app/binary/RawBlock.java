/*
 * Keeps the bytes read from its source record, taken once after super(rd) runs, and returns that
 * same array from getData.
 */
package app.binary;

import ef.z0_2;

public class RawBlock extends WritableRecord {
    public static bf.b_2 LOG = bf.b_2.b(RawBlock.class);

    public byte[] data = getSource().c();

    public RawBlock(z0_2 rd) {
        super(rd);
    }

    @Override
    public byte[] getData() {
        return this.data;
    }
}
