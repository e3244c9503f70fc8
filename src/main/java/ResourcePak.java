/*
 * ResourcePak reads a pack file whose 12-byte header holds three big-endian ints: file size,
 * name-table size and entry count. The name table follows, then the entry data. The constructor
 * splits the table into name bytes, sizes and running offsets. indexOf and matches map a name to
 * its entry index. loadImage, getString, loadBytes and getStream read the entry from data, with
 * loadBytes LZSS-decompressing entries that carry the right marker.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class ResourcePak {

	/**
	 * This holds the table-only pack opened by openPak. A constructor call with loadData set needs
	 * this instance to exist first.
	 */
	static ResourcePak instance = null;

	private byte[][] entries;

	private short[] sizes; // entry sizes

	public int[] offsets; // entry offsets

	private byte[] data; // raw data

	private int dataSize;

	private int count;

	private int fileSize;

	private static final int HEADER_SIZE = 12;

	public static final byte MAGIC_LZSS[] = { (byte) 0x0a, (byte) 0x0b,
			(byte) 0x0c, (byte) 0x21 };

	public static final byte MAGIC_COMPRESSED[] = { (byte) 0x0a, (byte) 0x0b,
			(byte) 0x0c, (byte) 0x2e };

	public static void openPak() {
		instance = new ResourcePak("/data.pak", false);
	}

	/**
	 * When loadData is false, only the header and name table are read from the start of the file.
	 * When it is true, the named entry inside instance is located and treated as a nested pack:
	 * its header and table are parsed, and its payload is kept in data.
	 */
	public ResourcePak(String path, boolean loadData) {

		try {
			int skip = 0;

			if (loadData) {

				int i = ResourcePak.instance.indexOf(path);
				skip = HEADER_SIZE + ResourcePak.instance.dataSize
						+ ResourcePak.instance.offsets[i];
			}

			// open data file
			InputStream in = "o".getClass().getResourceAsStream("/data.pak");

			// skip
			in.skip(skip);

			// read header info
			byte temp[] = new byte[4];
			in.read(temp);
			fileSize = readInt(temp);
			in.read(temp);
			dataSize = readInt(temp);
			in.read(temp);
			count = readInt(temp);

			// read data
			byte allData[] = new byte[dataSize];
			in.read(allData);

			// divide data up
			entries = new byte[count][];
			offsets = new int[count];
			sizes = new short[count];

			int x = 0;
			int idx = 0;
			int offset = 0;
			int len = 0;

			// Each record is a 4-byte size followed by name bytes, ending at a 0x0d byte or at the
			// end of the table. Offsets are running sums, so sizes 100 and 40 put entry 2 at
			// offset 140.
			for (int i = 0; i < allData.length; i++) {
				byte b = allData[i];

				if ((b == 0x0d) || i == (allData.length - 1)) {
					len = i - x - 4; // 4 bytes for the entry size

					if (len > 0) {
						// The cast to short keeps only the low 16 bits of the size.
						sizes[idx] = (short) ((allData[x] << 24)
								| (allData[x + 1] << 16) | (allData[x + 2] << 8) | (allData[x + 3] & 0xff));
						offsets[idx] = offset;
						offset += sizes[idx];

						entries[idx] = new byte[len];
						for (int ii = 0; ii < len; ii++) {
							entries[idx][ii] = allData[x + 4 + ii];
						}
						x = i + 1;
						idx++;
					}
				}
			}
			if (loadData) {
				data = new byte[fileSize - dataSize - HEADER_SIZE];
				in.read(data);
			}
			in.close();
			System.gc();
		}
		catch (IOException i) {
		}
	}

	/**
	 * The first byte keeps its sign. For example, bytes 00 00 01 02 give 258.
	 */
	private int readInt(byte[] b) {
		return (b[0] << 24) | ((b[1] & 0xff) << 16) | ((b[2] & 0xff) << 8)
				| (b[3] & 0xff);
	}

	public Image loadImage(String name) {
		Image i = null;

		int idx = indexOf(name);

		// no such image
		if (idx == -1)
			return null;

		try {
			i = Image.createImage(data, offsets[idx], sizes[idx]);
		} catch (Exception e) {
		}

		return i;
	}

	/**
	 * A name that is not in the table gives idx -1, and offsets[-1] then throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public String getString(String name) {
		// identify entry
		int idx = indexOf(name);

		int offset = offsets[idx];
		int size = sizes[idx];

		// decide how much memory is needed
		char temp[] = new char[size * 2];

		// start parsing loop
		int x = 0;

		int i = 0;
		char c = 0;
		// This decodes UTF-8 sequences of one to three bytes. For example, C3 A9 gives (3<<6)+0x29
		// = 233. The first decoded char is left out of the returned string.
		while (i < size) {
			// is the char utf-8 coded
			if ((data[i + offset] & 0x80) != 0) {
				// does the char consist of three bytes?
				if ((data[i + offset] & 0x20) != 0) {
					// create unicode representation
					c = (char) (((data[i + offset] & 0xf) << 12) + ((data[i + 1 + offset] & 0x3f) << 6) + (data[i + 2 + offset] & 0x3f));

					i += 3;
				}
				// if not
				else {
					c = (char) (((data[i + offset] & 0x1f) << 6) + (data[i + 1 + offset] & 0x3f));

					i += 2;
				}
			}
			// char is not encoded
			else {
				c = (char) data[i + offset];
				i++;
			}

			temp[x++] = c;
		}

		// return new string
		return new String(temp, 1, x - 1);
	}

	/**
	 * Reads a 4-byte marker first. Only when all four bytes equal MAGIC_LZSS is the rest
	 * LZSS-decompressed. Any other marker returns the raw entry bytes, marker included.
	 */
	public byte[] loadBytes(String name) {

		// get entry data
		int i = indexOf(name);
		byte[] bytes = new byte[sizes[i]];

		System.arraycopy(data, offsets[i], bytes, 0, bytes.length);

		int method = 0;

		// open stream for uncompressed data
		ByteArrayInputStream arrayStream = new ByteArrayInputStream(bytes);
		ByteArrayOutputStream bOut = new ByteArrayOutputStream();

		// determine compression method
		try {
			byte[] magic = new byte[4];
			arrayStream.read(magic);
			// If bytes 0 to 2 match the marker, byte 3 selects the method: 0 means LZSS and 2
			// means the compressed marker. Methods 1 and 2 both return the raw bytes.
			// Decompression reads on from byte 4, because the marker bytes have already been
			// consumed.
			for (int ii = 2; ii >= 0; ii--) {
				if (magic[ii] != MAGIC_LZSS[ii])
					method = 1;
			}
			if (method == 0) {
				if (magic[3] == MAGIC_LZSS[3])
					method = 0;
				else if (magic[3] == MAGIC_COMPRESSED[3])
					method = 2;
				else
					method = 1;
			}
			// decompress data
			if (method == 0) {
				lzssDecompress(arrayStream, bOut, 0, 1);
				bytes = bOut.toByteArray();
			}
		} catch (Exception e) {
		}

		return bytes;
	}

	/**
	 * This is a linear scan that returns the first matching index, or -1 for a null or unknown
	 * name.
	 */
	public int indexOf(String name) {
		// safety check
		if (name == null)
			return -1;

		byte[] bytes = name.getBytes();

		for (int i = 0; i < offsets.length; i++) {
			if (matches(i, bytes))
				return i;
		}
		return -1;
	}

	public InputStream getStream(String name) {
		return new ByteArrayInputStream(loadBytes(name));
	}

	/**
	 * The stored name leaves out the first byte of the requested name. For example, "/a.png"
	 * matches the entry bytes "a.png".
	 */
	private boolean matches(int i, byte[] bytes) {
		if (entries[i].length != bytes.length - 1)
			return false;

		for (int c = 1; c < bytes.length; c++) {
			if (entries[i][c - 1] != bytes[c])
				return false;
		}
		return true;
	}

	/* the LZSS decompression algorithm */
	public final int lzssDecompress(ByteArrayInputStream is, ByteArrayOutputStream os,
			int total, int mode) {
		final int N = 4096; // window size
		final int F = 18; // lookahead buffer size
		final int THRESHOLD = 2;
		final int STATE_INIT = 0;
		final int STATE_PLAIN = 1;
		final int STATE_ENCODED = 2;

		int state = STATE_INIT;

		int len = 0, r = 0, c = 0;

		int i, j, flagbyte = 0, winpos = 0, enclen = 0, enctot = 0;

		byte history[] = new byte[N + F - 1];

		if (state == STATE_INIT) {
			// The ring write position starts at N-F = 4078.
			r = N - F;
			flagbyte = 0;
		}
		loop: while (true) {
			// A back-reference copies while enclen <= len, so it emits len+1 bytes, with window
			// positions wrapping modulo 4096.
			if (state == STATE_ENCODED && (enclen <= len)) {
				c = history[(enclen + winpos) & (N - 1)];
				history[r++] = (byte) c;
				os.write((byte) c);
				total++;
				r &= (N - 1);
				enclen++;
				enctot++;
				continue loop;
			}

			// OR-ing 0xff00 into the flag byte means bit 8 clears after eight shifts, which
			// triggers reading a fresh flag byte. Each low bit set to 1 marks a literal byte, and
			// 0 marks a two-byte reference.
			flagbyte >>>= 1;
			if ((flagbyte & 256) == 0) {
				if ((i = is.read()) == -1)
					break loop;

				flagbyte = i | 0xff00;
			}

			if ((flagbyte & 1) == 1) {
				if ((c = is.read()) == -1)
					break loop;

				history[r++] = (byte) c;
				r &= (N - 1);
				os.write((byte) c);
				total++;
				enctot++;
				state = STATE_PLAIN;
			} else {
				if ((i = is.read()) == -1)
					break loop;

				if ((j = is.read()) == -1)
					break loop;

				// For example, i=0x10 and j=0x23 give winpos 0x210 and len 5, so 6 bytes are
				// copied.
				winpos = i | ((j & 0xf0) << 4);
				len = (j & 0xf) + THRESHOLD;
				enclen = 0;
				state = STATE_ENCODED;
			}
		}
		// The result is the number of bytes written, or -1 if there were none.
		return (enctot == 0) ? -1 : enctot;
	}
}
