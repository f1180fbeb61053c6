/*
 * Holds one attribute record (a name, a count, small numeric codes, two tag bytes and two flags)
 * and converts it to and from a fixed binary layout. An entry is built from values, from a record
 * reader in two variants that decode the name differently, or by copying another df.f_2 through
 * its accessors. getData writes the layout that the reading constructor parses. order and assigned
 * are set only when an EntryList places the entry.
 */
package app.binary;

import ef.z0_2;

public class AttributeEntry extends WritableRecord implements df.f_2 {

    public static bf.b_2 LOG = bf.b_2.b(AttributeEntry.class);
    public static final AttributeEntry.Marker2 PLACEHOLDER = new AttributeEntry.Marker2();
    public String name;
    public int count;
    public int kind;
    public int mode;
    public int encoding;
    public int format;
    public boolean enabled;
    public boolean locked;
    public byte tagA;
    public byte tagB;
    public int order;
    public boolean assigned;

    public AttributeEntry(String name, int count, int mode, boolean enabled, int format, int kind, int encoding) {
        super(RecordType.ATTRIBUTE_ENTRY);
        this.mode = mode;
        this.format = format;
        this.name = name;
        this.count = count;
        this.enabled = enabled;
        this.encoding = encoding;
        this.kind = kind;
        this.assigned = false;
        this.locked = false;
    }

    public final boolean isAssigned() {
        return this.assigned;
    }

    @Override
    public byte[] getData() {
        // Layout: 16 header bytes, then the name at two bytes per char, so a 5-char name gives 26
        // bytes. Bytes 3 and 13 stay zero, byte 14 holds the char count, and byte 15 is set to 1,
        // which the reading constructor takes to mean a Unicode name.
        byte[] data = new byte[16 + this.name.length() * 2];
        // The count is stored multiplied by 20 and the reading constructor divides by 20, so count
        // 10 is written as 200.
        ByteHelper.writeShort(this.count * 20, data, 0);
        if (this.enabled) {
            data[2] = (byte) (data[2] | 2);
        }

        if (this.locked) {
            data[2] = (byte) (data[2] | 8);
        }

        ByteHelper.writeShort(this.kind, data, 4);
        ByteHelper.writeShort(this.mode, data, 6);
        ByteHelper.writeShort(this.encoding, data, 8);
        data[10] = (byte) this.format;
        data[11] = this.tagA;
        data[12] = this.tagB;
        data[13] = 0;
        data[14] = (byte) this.name.length();
        data[15] = 1;
        TextHelper.writeUnicode(this.name, data, 16);
        return data;
    }


    public final int getOrder() {
        return this.order;
    }

    /**
     * The call passes bf.a_2.a the condition that the entry has no position yet.
     */
    public void setKind(int kind) {
        bf.a_2.a(!this.assigned);
        this.kind = kind;
    }

    public final void clearAssigned() {
        this.assigned = false;
    }

    @Override
    public boolean c() {
        return this.locked;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof AttributeEntry)) {
            return false;
        } else {
            AttributeEntry e = (AttributeEntry) o;
            // order and assigned are left out, so equal data at different positions compares
            // equal, which EntryList.renumber relies on to find duplicates.
            return this.count == e.count && this.kind == e.kind && this.mode == e.mode && this.encoding == e.encoding && this.format == e.format && this.enabled == e.enabled && this.locked == e.locked && this.tagA == e.tagA && this.tagB == e.tagB && this.name.equals(e.name);
        }
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public int hashCode() {
        // Hashing only the name agrees with equals, because equal entries always have equal names.
        return this.name.hashCode();
    }

    @Override
    public int k() {
        return this.mode;
    }

    @Override
    public boolean l() {
        return this.enabled;
    }

    /**
     * After this call EntryList.add skips the entry until clearAssigned is called.
     */
    public final void assignOrder(int o) {
        this.order = o;
        this.assigned = true;
    }

    @Override
    public int s() {
        return this.count;
    }

    @Override
    public df.n_2 t() {
        return df.n_2.a(this.encoding);
    }

    @Override
    public df.o_2 v() {
        return df.o_2.a(this.format);
    }

    @Override
    public df.e_2 y() {
        return df.e_2.a(this.kind);
    }

    public AttributeEntry(z0_2 rd, xe.v_2 ws) {
        super(rd);
        byte[] data = this.getSource().c();
        this.count = ByteHelper.toInt(data[0], data[1]) / 20;
        this.kind = ByteHelper.toInt(data[4], data[5]);
        this.mode = ByteHelper.toInt(data[6], data[7]);
        this.encoding = ByteHelper.toInt(data[8], data[9]);
        // These bytes are read as signed, so a stored 200 reads as -56, and getData's byte cast
        // writes the same byte back.
        this.format = data[10];
        this.tagA = data[11];
        this.tagB = data[12];
        this.assigned = false;
        if ((data[2] & 2) != 0) {
            this.enabled = true;
        }

        if ((data[2] & 8) != 0) {
            this.locked = true;
        }

        byte nameLength = data[14];
        // Byte 15 picks the name decoding: 0 reads text from byte 16 using ws, 1 reads two-byte
        // Unicode from byte 16, and any other value reads text starting at byte 15.
        if (data[15] == 0) {
            this.name = TextHelper.readText(data, nameLength, 16, ws);
        } else if (data[15] == 1) {
            this.name = TextHelper.readUnicode(data, nameLength, 16);
        } else {
            this.name = TextHelper.readText(data, nameLength, 15, ws);
        }

    }

    /**
     * m is not read; its type only selects this overload. This variant leaves tagB at zero and
     * reads the name as text from byte 15 whatever byte 15 holds.
     */
    public AttributeEntry(z0_2 rd, xe.v_2 ws, AttributeEntry.Marker2 m) {
        super(rd);
        byte[] data = this.getSource().c();
        this.count = ByteHelper.toInt(data[0], data[1]) / 20;
        this.kind = ByteHelper.toInt(data[4], data[5]);
        this.mode = ByteHelper.toInt(data[6], data[7]);
        this.encoding = ByteHelper.toInt(data[8], data[9]);
        this.format = data[10];
        this.tagA = data[11];
        this.assigned = false;
        if ((data[2] & 2) != 0) {
            this.enabled = true;
        }

        if ((data[2] & 8) != 0) {
            this.locked = true;
        }

        this.name = TextHelper.readText(data, data[14], 15, ws);
    }

    /**
     * Copies through the accessors that this class implements as count, kind, mode, encoding,
     * format, enabled, name and locked. Tags and order are not copied, and the copy starts
     * unassigned.
     */
    public AttributeEntry(df.f_2 source) {
        super(RecordType.ATTRIBUTE_ENTRY);
        bf.a_2.a(source != null);
        this.count = source.s();
        this.kind = source.y().b();
        this.mode = source.k();
        this.encoding = source.t().b();
        this.format = source.v().b();
        this.enabled = source.l();
        this.name = source.getName();
        this.locked = source.c();
        this.assigned = false;
    }

    public static class Marker2 {
        public Marker2() {
        }
    }
}
