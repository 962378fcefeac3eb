/*
 * Presents classpath resources as one seekable byte source. The source is either a single resource
 * or segments named with suffixes .1, .2 and so on, each segmentSize bytes except the last, which
 * is lastSegmentSize bytes. readAt maps an absolute offset to a segment and an offset inside it.
 * It skips forward in the open stream, or reopens the stream from the start when the target lies
 * behind the current position, and reads on through later segments when a request crosses a
 * boundary. position, currentSegment and loadedSegment must stay in step with the open stream.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class PagedResourceStream {
    // Read and skipped in full: a resource stream may return fewer bytes than asked for.
    public DataInputStream stream = null;
    public String resourceName;
    public int segmentCount;
    private long segmentSize;
    private long lastSegmentSize;
    public int currentSegment = 0;
    public int loadedSegment = -1;
    public long position;
    public long segmentOffset;
    public boolean segmentChanged = false;

    /**
     * Returns false when the wanted segment is already open and no backward seek flagged it.
     * Otherwise the new stream starts at the segment's first byte. A segment number outside 0 to
     * segmentCount-1 leaves no stream open and throws IOException.
     */
    private boolean openSegment() throws IOException {
        if (this.currentSegment == this.loadedSegment && !this.segmentChanged) {
            return false;
        }
        this.loadedSegment = this.currentSegment;
        if (this.stream != null) {
            this.stream.close();
            this.stream = null;
            System.gc();
        }
        if (this.currentSegment >= 0 && this.currentSegment < this.segmentCount) {
            if (this.segmentCount != 1) {
                // Segment names are 1-based, so segment 0 is resourceName.1.
                this.stream = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append(this.resourceName).append(".").append(this.currentSegment + 1).toString()));
                return true;
            }
            this.stream = new DataInputStream(getClass().getResourceAsStream(this.resourceName));
            return true;
        }
        throw new IOException();
    }

    public PagedResourceStream(String fullName, long segSize, long lastSegSize, int segCount) {
        this.segmentSize = segSize;
        this.lastSegmentSize = lastSegSize;
        this.resourceName = fullName;
        this.segmentCount = segCount;
        // If the first segment cannot be opened, for example with segCount 0, the exception is
        // dropped and stream stays null.
        try {
            openSegment();
        } catch (IOException e) {
        }
        this.position = 0L;
        this.segmentOffset = 0L;
    }

    public final int readByte() throws IOException {
        byte[] buf = new byte[1];
        readAt(-1L, buf);
        return buf[0] & 255;
    }

    // off == -1 reads from the current position
    public final int readAt(long off, byte[] buf) throws IOException {
        if (this.segmentCount == 1) {
            // After close() the resource is opened again from its start.
            if (this.stream == null) {
                openSegment();
            }
            // Example: at position 100, off 40 reopens the resource and skips 40 bytes, while off
            // 150 skips 50 bytes in the open stream.
            if (off != -1) {
                long dist = off;
                if (dist < this.position) {
                    this.stream.close();
                    this.stream = null;
                    System.gc();
                    this.stream = new DataInputStream(getClass().getResourceAsStream(this.resourceName));
                } else {
                    dist -= this.position;
                }
                this.position = off;
                this.stream.skipBytes((int) dist);
            }
            this.stream.readFully(buf);
            this.position += buf.length;
            return buf.length;
        }
        int added = 0;
        long segOff = this.position - (this.currentSegment * this.segmentSize);
        if (off != -1) {
            this.segmentChanged = off < this.position;
            this.position = off;
        } else {
            off = this.position;
            this.segmentChanged = false;
        }
        // Example: with segmentSize 1000, off 2500 maps to segment 2 at segmentOffset 500.
        this.currentSegment = (int) (off / this.segmentSize);
        boolean sameSegment = this.loadedSegment == this.currentSegment;
        // segmentChanged survives only for a backward seek inside the loaded segment, which forces
        // that segment to be reopened. A move to another segment reopens it regardless.
        this.segmentChanged = this.segmentChanged && sameSegment;
        this.segmentOffset = off - (this.currentSegment * this.segmentSize);
        if (this.currentSegment != this.loadedSegment || this.segmentChanged) {
            openSegment();
        }
        // A freshly opened stream sits at the segment start, so it skips the whole segmentOffset.
        // An unchanged stream skips only the distance past segOff, its offset before this call.
        if (!sameSegment) {
            this.stream.skipBytes((int) this.segmentOffset);
        } else if (this.segmentChanged) {
            this.stream.skipBytes((int) this.segmentOffset);
        } else {
            this.stream.skipBytes((int) (this.segmentOffset - segOff));
        }
        int remain = buf.length;
        // read across segment boundaries until the rest fits in the current segment
        while (this.position + remain > (this.currentSegment * this.segmentSize) + (this.currentSegment == this.segmentCount - 1 ? this.lastSegmentSize : this.segmentSize)) {
            // Reads the rest of the current segment. Example: with segmentSize 1000, position 2900
            // and a 250-byte buf, this reads 100 bytes, moves to position 3000 in segment 3 and
            // leaves 150 bytes for the final read.
            byte[] segmentTail = new byte[(int) ((this.currentSegment * this.segmentSize) + (this.currentSegment == this.segmentCount - 1 ? this.lastSegmentSize : this.segmentSize) - this.position)];
            this.stream.readFully(segmentTail);
            System.arraycopy(segmentTail, 0, buf, added, (int) ((this.currentSegment * this.segmentSize) + (this.currentSegment == this.segmentCount - 1 ? this.lastSegmentSize : this.segmentSize) - this.position));
            remain = (int) (remain - ((this.currentSegment * this.segmentSize) + (this.currentSegment == this.segmentCount - 1 ? this.lastSegmentSize : this.segmentSize) - this.position));
            added += (int) ((this.currentSegment * this.segmentSize) + (this.currentSegment == this.segmentCount - 1 ? this.lastSegmentSize : this.segmentSize) - this.position);
            this.currentSegment++;
            this.position = this.currentSegment * this.segmentSize;
            // currentSegment now differs from loadedSegment, so the next segment opens. Running
            // past the last segment makes openSegment throw IOException.
            if (this.currentSegment != this.loadedSegment || this.segmentChanged) {
                openSegment();
            }
        }
        byte[] lastPart = new byte[remain];
        this.stream.readFully(lastPart);
        System.arraycopy(lastPart, 0, buf, added, remain);
        this.position += remain;
        return added + remain;
    }

    /**
     * Returns false when no stream is open. Otherwise, loadedSegment -1 and position 0 make the
     * next read reopen segment 0 from its first byte.
     */
    public final boolean close() {
        try {
            if (this.stream == null) {
                return false;
            }
            this.stream.close();
            this.stream = null;
            System.gc();
            this.loadedSegment = -1;
            this.position = 0L;
            this.segmentOffset = 0L;
            this.currentSegment = 0;
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
