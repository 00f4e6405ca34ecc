/*
 * Binary message read or built with Java data streams. Every packet starts with a 7-byte header: a
 * type byte, a 4-byte id and a 2-byte action. A received packet parses and caches that header on
 * construction, so later read calls return body fields. A built packet writes the header first,
 * then body fields are appended and toBytes returns them all.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class Packet
{
    /**
     * -1 means the header field has not been read yet; each get method reads once and then returns
     * the cached value.
     */
    private int cachedByte = -1;
    public int cachedInt = -1;
    private int cachedShort = -1;
    private byte[] data;
    private ByteArrayInputStream input;
    private DataInputStream reader;
    private ByteArrayOutputStream output;
    private DataOutputStream writer;

    public Packet(byte[] incomingData)
    {
        try {
            input = new ByteArrayInputStream(incomingData);
            reader = new DataInputStream(input);
            // Consumes the header so the reader sits at the body; a short or malformed array only
            // prints the error.
            this.getByte();
            this.getInt();
            this.getShort();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    public Packet(int type, int id, int action)
    {
        try {
            output = new ByteArrayOutputStream();
            writer = new DataOutputStream(output);
            this.writeByte(type); // the type offset
            this.writeInt(id); // the id offset
            this.writeShort(action); // the subtype offset
        } catch (Exception ex) {
        }
    }
    public int getByte() throws IOException
    {
        int value;

        if (cachedByte == -1) {
            value = this.readByte();
            cachedByte = value;
        } else {
            value = cachedByte;
        }
        return value;
    }
    public int getInt() throws IOException
    {
        int value;

        if (cachedInt == -1) {
            value = this.readInt();
            cachedInt = value;
        } else {
            value = cachedInt;
        }
        return value;
    }
    public int getShort() throws IOException
    {
        int value;

        if (cachedShort == -1) {
            value = this.readShort();
            cachedShort = value;
        } else {
            value = cachedShort;
        }
        return value;
    }

    public void writeString(String val) throws IOException
    {
        writer.writeUTF(val);
    }
    public String readString() throws IOException
    {
        String value = "";
        value = reader.readUTF();
        return value;
    }

    public void writeInt(int val) throws IOException
    {
        writer.writeInt(val);
    }
    public long readLong() throws IOException
    {
        long value = -1;
        value = reader.readLong();
        return value;
    }

    public void writeShort(int val) throws IOException
    {
        writer.writeShort(val);
    }

    public void writeByte(int val) throws IOException
    {
        writer.writeByte(val);
    }
    public int readInt() throws IOException
    {
        int value = -1;
        value = reader.readInt();
        return value;
    }

    public int readByte() throws IOException
    {
        int value = -1;
        // Values are signed: a byte 0xC8 reads as -56.
        value = reader.readByte();
        return value;
    }
    public int readShort() throws IOException
    {
        int value = -1;
        value = reader.readShort();
        return value;
    }
    public void writeBoolean(boolean val) throws IOException
    {
        writer.writeBoolean(val);
    }
    public byte[] toBytes()
    {
        // Only packets from the three-argument constructor have an output stream to copy.
        return output.toByteArray();
    }

    public void reload()
    {
	try {
		// Turns a built packet into a readable one: the written bytes become the input and the
		// header is parsed, so the caller can read the body as if it had been received.
		this.data = output.toByteArray();
		this.input = new ByteArrayInputStream(data);
		this.reader = new DataInputStream(input);
		this.getByte();
		this.getInt();
		this.getShort();
	} catch (Exception ex) {
    	}
    }
}
