/*
 * Builds a tree of binary boxes and serializes it. Each Atom holds a 32-bit type packed from four
 * characters, an optional one-byte version with 24-bit flags, and either a raw payload or a list
 * of child atoms, never both. setData and addChild refuse to mix the two and recompute the cached
 * size. toBytes uses that size to allocate its output, writes it as a big-endian length header and
 * then recurses through the children. findChild walks the tree by a dotted path of type names.
 */
package com.solderia.rippleeffectmaker.videos.trim;

class Atom
{
    private Atom[] children;
    /**
     * A negative value marks an atom with no version-and-flags field; the one-argument constructor
     * sets -1, and both updateSize and toBytes test version >= 0.
     */
    private byte version;
    private int flags, type, size;
    private byte[] data;

    public Atom(String type)
    {
        // Eight bytes cover the size and type header alone; the versioned constructor below starts
        // at 12 to include version and flags.
        size = 8;
        this.type = typeToInt(type);
        data = null;
        children = null;
        version = -1;
        flags = 0;
    }

    public Atom(String type, byte version, int flags)
    {
        size = 12;
        this.type = typeToInt(type);
        data = null;
        children = null;
        this.version = version;
        this.flags = flags;
    }

    private void updateSize()
    {
        // Example: a versioned atom with 10 data bytes comes to 8 + 4 + 10 = 22. Children are
        // summed from their cached sizes at this moment, so a change to a child after it is added
        // does not reach its parent's size.
        int i = 8;
        if (version >= 0)
            i += 4;
        if (data != null)
            i += data.length;
        else if (children != null)
        {
            for (Atom child : children)
                i += child.getSize();
        }
        size = i;
    }

    public int getSize()
    {
        return size;
    }

    private int typeToInt(String type)
    {
        // The string needs at least four characters; the first lands in the top byte, and anything
        // past the fourth is ignored.
        int i = 0;
        i |= (byte)type.charAt(0) << 24;
        i |= (byte)type.charAt(1) << 16;
        i |= (byte)type.charAt(2) << 8;
        i |= (byte)type.charAt(3);
        return i;
    }

    public String getTypeName()
    {
        String s = "";
        s += (char)(byte)((type >> 24) & 0xFF);
        s += (char)(byte)((type >> 16) & 0xFF);
        s += (char)(byte)((type >> 8) & 0xFF);
        s += (char)(byte)(type & 0xFF);
        return s;
    }

    public boolean setData(byte[] data)
    {
        // Payload and children are exclusive, so an atom that already has children, or a null
        // payload, is rejected with false.
        if (children != null || data == null)
            return false;

        this.data = data;
        updateSize();
        return true;
    }

    public byte[] getData()
    {
        return data;
    }

    public boolean addChild(Atom child)
    {
        if (data != null || child == null)
            return false;

        // The array grows by one on each call, copying earlier children so that insertion order is
        // kept for toBytes and findChild.
        int length = 1;
        if (children != null)
            length += children.length;

        Atom[] tempChildren = new Atom[length];
        if (children != null)
            System.arraycopy(children, 0, tempChildren, 0, children.length);
        tempChildren[length - 1] = child;

        children = tempChildren;
        updateSize();
        return true;
    }

    /**
     *
     * @param searchString the specifier for the atom to return, consisting of
     *                     several atom names separated by periods, e.g. "moov.trak.mdia"
     * @return the atom found
     */
    public Atom findChild(String searchString)
    {
        if (children == null)
            return null;

        // Splits at the first period only, so "moov.trak.mdia" gives "moov" and "trak.mdia". The
        // rest is resolved recursively by the first direct child with a matching name, and null
        // comes back if no child matches.
        String[] names = searchString.split("\\.", 2);
        for (Atom a : children)
        {
            if (a.getTypeName().equals(names[0]))
            {
                if (names.length == 1)
                    return a;
                else
                    return a.findChild(names[1]);
            }
        }
        return null;
    }

    public byte[] toBytes()
    {
        // The output length comes from the cached size, so nested children are copied into the
        // space their sizes reserved.
        byte[] b = new byte[size];
        int pos = 0;

        b[pos++] = (byte)((size >> 24) & 0xFF);
        b[pos++] = (byte)((size >> 16) & 0xFF);
        b[pos++] = (byte)((size >> 8) & 0xFF);
        b[pos++] = (byte)(size & 0xFF);

        b[pos++] = (byte)((type >> 24) & 0xFF);
        b[pos++] = (byte)((type >> 16) & 0xFF);
        b[pos++] = (byte)((type >> 8) & 0xFF);
        b[pos++] = (byte)(type & 0xFF);

        if (version >= 0)
        {
            b[pos++] = version;
            // Only the low 24 bits of flags are written after the version byte.
            b[pos++] = (byte)((flags >> 16) & 0xFF);
            b[pos++] = (byte)((flags >> 8) & 0xFF);
            b[pos++] = (byte)(flags & 0xFF);
        }

        if (data != null)
            System.arraycopy(data, 0, b, pos, data.length);
        else if (children != null)
        {
            for (Atom a : children)
            {
                byte[] childBytes = a.toBytes();
                System.arraycopy(childBytes, 0, b, pos, childBytes.length);
                pos += childBytes.length;
            }
        }

        return b;
    }

    @Override
    public String toString()
    {
        byte[] b = toBytes();
        String s = "";
        // Produces a hex dump of the serialized bytes, eight per line, comma separated, with a
        // trailing newline.
        for (int i = 0; i < b.length; i++)
        {
            if ((i % 8) == 0 && i > 0)
                s += "\n";

            s += String.format("0x%02X", b[i]);
            if (i < b.length - 1)
            {
                s += ",";
                if ((i % 8) < 7)
                    s += " ";
            }
        }
        s += "\n";
        return s;
    }
}
