package com.yahoo.mobile.client.share.crashmanager;

import app.util.LogUtils;
import app.util.Logger;
import util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Two ring buffers of timestamped breadcrumb messages kept in a single byte buffer.
 */
class Breadcrumbs {
	///
	// Static stuff for buffer management.
	//

	/** Magic characters to identify breadcrumb buffer. */
	private static final char[] MAGIC = { 'Y', 'C', 'M', 'B' };

	/** Expected string value initialized from magic characters. */
	private static final String MAGIC_STRING = new String(MAGIC);

	/** Offset of the first/current breadcrumb index. */
	private static final int FIRST_INDEX_OFFSET = 2 * MAGIC.length;

	/** Offset of the second/previous breadcrumb index. */
	private static final int SECOND_INDEX_OFFSET = FIRST_INDEX_OFFSET + 2;

	/** Offset of the first/current breadcrumb flag. */
	private static final int FIRST_FLAG_OFFSET = 4 + FIRST_INDEX_OFFSET;

	/** Offset of the second/previous breadcrumb flag. */
	private static final int SECOND_FLAG_OFFSET = FIRST_INDEX_OFFSET + 5;

	/** Offset of the first/current breadcrumbs. */
	private static final int FIRST_DATA_OFFSET = FIRST_INDEX_OFFSET + 6;

	/** Offset of the second/previous breadcrumbs. */
	private static final int SECOND_DATA_OFFSET = FIRST_INDEX_OFFSET + 6 + 512 * 255;

	/** Total size of breadcrumb buffer. */
	private static int totalSize = FIRST_INDEX_OFFSET + 2 * 512 * 255 + 6;

	/** Size in bytes of the breadcrumb buffer. */
	private static final int BUFFER_SIZE = totalSize;

	///
	// Instance state
	//

	/** The first/current breadcrumb section. */
	private BreadcrumbSection firstSection = new BreadcrumbSection(FIRST_INDEX_OFFSET, FIRST_FLAG_OFFSET, FIRST_DATA_OFFSET);

	/** The second/previous breadcrumb section. */
	private BreadcrumbSection secondSection = new BreadcrumbSection(SECOND_INDEX_OFFSET, SECOND_FLAG_OFFSET, SECOND_DATA_OFFSET);

	/** The actual breadcrumb buffer. */
	private ByteBuffer buffer;

	/**
	 * Constructor for new breadcrumbs.
	 */
	Breadcrumbs() {
		// New breadcrumb buffer.
		buffer = ByteBuffer.allocateDirect(BUFFER_SIZE);
		Logger.info("YCrashBreadcrumbs buffer capacity=%s", buffer.capacity());
		// Magic takes the first 8 bytes as big-endian UTF-16. The rest of the buffer starts
		// zeroed, so both sections begin with index 0 and the wrapped flag clear, which means
		// empty.
		buffer.asCharBuffer().put(MAGIC);
	}

	/**
	 * Add crash breadcrumb to the first breadcrumb section.
	 */
	synchronized void writeFirst(String message) {
		// Synchronized because each write moves the shared buffer position before its relative
		// puts.
		firstSection.write(buffer, message);
	}

	/**
	 * Add crash breadcrumb to the second breadcrumb section.
	 */
	synchronized void writeSecond(String message) {
		secondSection.write(buffer, message);
	}

	/**
	 * Get the underlying buffer for the breadcrumb data.
	 *
	 * @return The breadcrumb buffer.
	 */
	Buffer getBuffer() {
		// Hands out the live buffer, not a copy. It is null after a failed file load.
		return buffer;
	}

	/**
	 * Generate a breadcrumb string based on the breadcrumb buffer.
	 */
	@Override
	public synchronized String toString() {
		// Null here means the file constructor rejected its input.
		if (buffer == null) {
			return null;
		}
		StringBuilder builder = new StringBuilder();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
		builder.append("(Buffer 1):\n");
		// Within each section, entries print oldest first.
		firstSection.appendAll(buffer, sdf, builder);
		builder.append("\n(Buffer 2):\n");
		secondSection.appendAll(buffer, sdf, builder);
		return builder.toString();
	}

	/**
	 * Constructor for loading existing breadcrumbs from a file.
	 *
	 * @throws FileNotFoundException
	 *           Breadcrumb file could not be found.
	 */
	Breadcrumbs(File file) throws FileNotFoundException {
		// Load breadcrumb data from file.
		Logger.info("YCrashBreadcrumbs from %s", file);
		// Only a file of exactly BUFFER_SIZE bytes is accepted. That is 261134: 8 magic, 2+2
		// index, 1+1 flag and 2 × 255 × 512 data.
		buffer = ByteBuffer.allocate(BUFFER_SIZE);
		if (file.length() != buffer.capacity()) {
			Logger.warn("YCrashBreadcrumbs invalid file length %s != %s", file.length(), buffer.capacity());
			buffer = null;
			return;
		}
		FileInputStream fis = new FileInputStream(file);
		FileChannel chan = fis.getChannel();
		int numRead = 0;
		try {
			// A single read must fill the whole buffer. A short read, or an IOException that
			// leaves numRead at 0, rejects the file below.
			numRead = chan.read(buffer);
		} catch (IOException io) {
			Logger.error(io, "while reading breadcrumbs");
		}
		LogUtils.closeQuietly(chan);
		LogUtils.closeQuietly(fis);
		if (numRead != buffer.capacity()) {
			Logger.warn("YCrashBreadcrumbs unexpected read size %s != %s", numRead, buffer.capacity());
			buffer = null;
			return;
		}
		// The read left the position at the end, so rewind for the char view to start at the
		// magic.
		buffer.position(0);
		String magic = buffer.asCharBuffer().limit(MAGIC.length).toString();
		if (!magic.equals(MAGIC_STRING)) {
			Logger.warn("YCrashBreadcrumbs invalid magic: '%s'", magic);
			buffer = null;
			return;
		}
		// Loading checks that each index is within 0 to 254, so a bad index can't send appendAll
		// past its section.
		if (!firstSection.load(buffer)) {
			Logger.warn("YCrashBreadcrumbs invalid index1: '%s'", firstSection.index);
			buffer = null;
			return;
		}
		if (!secondSection.load(buffer)) {
			Logger.warn("YCrashBreadcrumbs invalid index2: '%s'", secondSection.index);
			buffer = null;
		}
	}

	/**
	 * One ring of 255 slots of 512 bytes each. A slot holds an 8-byte timestamp, a 4-byte length
	 * and up to 250 UTF-16 chars: 8+4+500=512. index is the next slot to write, and wrapped
	 * records that every slot holds an entry.
	 */
	private static final class BreadcrumbSection {
		short index;
		boolean wrapped;

		/** Offset to this section's breadcrumb index. */
		final int indexOffset;

		/** Offset to the wrapped flag. */
		final int flagOffset;

		/** Offset to this section's breadcrumb data. */
		final int dataOffset;

		private BreadcrumbSection(int indexOff, int wrappedOff, int dataOff) {
			indexOffset = indexOff;
			flagOffset = wrappedOff;
			dataOffset = dataOff;
		}

		/**
		 * Load index and wraped flag from an existing buffer.
		 *
		 * @return Boolean true if data properly loaded, false otherwise.
		 */
		private boolean load(ByteBuffer buffer) {
			index = buffer.getShort(indexOffset);
			// Any flag byte other than 1 reads as not wrapped.
			wrapped = buffer.get(flagOffset) == (byte)1;
			return index >= 0 && index < 255;
		}

		/**
		 * Add crash breadcrumb message.
		 *
		 * @param buffer The breadcrumb buffer.
		 * @param message Message to add.
		 */
		private void write(ByteBuffer buffer, String message) {
			long now = System.currentTimeMillis();
			String truncatedMessage = Utils.truncate(message, 250);
			// Caps the char count at 250 so the entry fits its 512-byte slot.
			int messageLength = Math.min(truncatedMessage.length(), 250);

			// Write the timestamp, message length, and message.
			buffer.position(index * 512 + dataOffset);
			buffer.putLong(now).putInt(messageLength);
			// The char view starts where the long and int left the position, 12 bytes into the
			// slot.
			buffer.asCharBuffer().put(truncatedMessage, 0, messageLength);

			// Increment the index.
			++index;
			// After slot 254 the next write goes to slot 0, overwriting the oldest entry.
			if (index >= 255) {
				index = 0;
				wrapped = true;
			}

			// Record the updated index and wrapped flag.
			buffer.putShort(indexOffset, index);
			// Index and flag are stored after every write so a saved buffer can be reloaded with
			// load.
			buffer.put(flagOffset, wrapped ? (byte)1 : (byte)0);
		}

		/**
		 * Helper for reading breadcrumbs.
		 *
		 * @param buffer The breadcrumb buffer.
		 * @param sdf Formatter for timestamp.
		 * @param builder String builder with formatted and truncated breadcrumbs.
		 */
		private void appendAll(ByteBuffer buffer, SimpleDateFormat sdf, StringBuilder builder) {
			// When wrapped, slots index..254 are older than 0..index-1. Example: index 3 and
			// wrapped prints 3..254, then 0..2. Index 0 and not wrapped prints nothing.
			if (wrapped) {
				for (int i = index; i < 255; ++i) {
					appendEntry(buffer, i, sdf, builder);
				}
			}
			for (int i = 0; i < index; ++i) {
				appendEntry(buffer, i, sdf, builder);
			}
		}

		/**
		 * Helper for reading breadcrumbs.
		 *
		 * @param buffer The breadcrumb buffer.
		 * @param entry Index of breadcrumb to read.
		 * @param sdf Formatter for timestamp.
		 * @param builder String builder with formatted and truncated breadcrumbs.
		 */
		private void appendEntry(ByteBuffer buffer, int entry, SimpleDateFormat sdf, StringBuilder builder) {
			buffer.position(entry * 512 + dataOffset);
			long timestamp = buffer.getLong();
			int messageLength = buffer.getInt();
			// The stored length limits the char view to this entry's message.
			String message = buffer.asCharBuffer().limit(messageLength).toString();
			// DateFormat.format accepts a Number as epoch milliseconds.
			builder.append(sdf.format(Long.valueOf(timestamp)));
			builder.append(": ");
			builder.append(message);
			builder.append("\n");
		}
	}
}
