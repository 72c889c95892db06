/*
 * Reads a packed sprite definition from an EncryptedImage and draws its animation frames from the
 * decoded tables. readAll walks typed blocks into parallel arrays: image names, six-value clip
 * records, per-frame piece and point tables, and sequences of frame indices. Drawing resolves
 * sequence, then frame, then pieces, then clip, then image. loadImages must run before drawing or
 * createClips, because both read images; createClips then cuts one image per clip and drops the
 * sheets. The flipped flag mirrors x offsets and clip transforms.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PackedSprite {
    public String name;
    /**
     * Set only while parsing; readAll clears it, so each load builds a fresh reader.
     */
    public EncryptedImage reader;
    public byte imageCount;
    public String[] imageNames;
    public Image[] images;
    /**
     * Flat list of frame indices for all sequences, read back as unsigned bytes.
     */
    public byte[] seqFrames;
    /**
     * Per sequence, the number of frames it plays; drawSequence stops when the next index reaches
     * it.
     */
    public short[] seqLength;
    /**
     * Per sequence, its first position in seqFrames.
     */
    public short[] seqStart;
    /**
     * Four entries per point: x and y as signed shorts, then two values read from unsigned bytes.
     */
    public short[] pointOffsets;
    public byte[] pointAttrs;
    /**
     * Per frame, the index of its first point record.
     */
    public short[] pointStart;
    public byte[] pointCount;
    /**
     * Per frame, the index of its first piece; pieceCount gives how many follow.
     */
    public short[] pieceStart;
    public short[] pieceCount;
    public byte[] pieceClip;
    /**
     * Two entries per piece, its x and y offset from the drawing origin.
     */
    public short[] pieceOffsets;
    /**
     * Six entries per clip, laid out as readClips describes.
     */
    public short[] clips;
    /**
     * One image per clip, filled by createClips.
     */
    public Image[] clippedImages;
    public boolean flipped;
    /**
     * Set by createClips; selects the pre-cut drawing path in drawSequence.
     */
    public boolean clipped;

    public PackedSprite() {
    }

    /**
     * Parses right away, so the sprite has tables but no images until loadImages runs.
     */
    public PackedSprite(final String pack) {
        this.reader = new EncryptedImage(pack);
        this.readAll();
        this.name = pack;
    }

    /**
     * Reparses into this instance; any array a block does not supply keeps its earlier value.
     */
    public final void load(final String pack) {
        this.reader = new EncryptedImage(pack);
        this.readAll();
        this.name = pack;
    }

    private void readAll() {
        // The block count is a signed byte; each block then starts with a type byte and a short
        // size.
        final byte blockCount = this.reader.readByte();
        for (int i = 0; i < blockCount; ++i) {
            final byte blockType = this.reader.readByte();
            final short blockSize = this.reader.readShort();
            switch (blockType) {
                case -96: {
                    // Names are read from a separate stream over the reader's buffer, so the
                    // reader is moved past them by the block's size.
                    this.readNames(blockSize);
                    this.reader.skip(blockSize);
                    continue;
                }
                // Apart from the name and unknown blocks, each reader consumes its block's bytes
                // itself, so the declared size is not used to advance.
                case -95: {
                    this.readClips();
                    continue;
                }
                case -94: {
                    this.readPieces();
                    continue;
                }
                case -93: {
                    this.readSequences();
                    continue;
                }
                // Unknown types are skipped by size so later blocks stay aligned.
                default: {
                    this.reader.skip(blockSize);
                    continue;
                }
            }
        }
        this.reader.reset();
        this.reader = null;
    }

    // Each clip has six values: image index, x, y, width, height, transform.
    // x and y are stored as shorts when sizeFlag is 1, otherwise as unsigned bytes.
    private void readClips() {
        // Entries, not clips, are counted: 3 clips give 18 shorts.
        final int clipCount = this.reader.readShort() * 6;
        final byte sizeFlag = this.reader.readByte();
        this.clips = new short[clipCount];
        for (short i = 0; i < clipCount; ++i) {
            // Positions 1 and 2 in each group of six are x and y; for example i = 7 gives 7 % 6 =
            // 1, the x of the second clip.
            if (i % 6 != 1 && i % 6 != 2) {
                this.clips[i] = (short)(this.reader.readByte() & 0xFF);
            }
            else if (sizeFlag == 1) {
                this.clips[i] = this.reader.readShort();
            }
            else {
                this.clips[i] = (short)(this.reader.readByte() & 0xFF);
            }
        }
    }

    private void readPieces() {
        // The per-frame table holds a short piece start, an unsigned-byte piece count, a short
        // point start and a signed-byte point count.
        final short frameCount = this.reader.readShort();
        this.pieceStart = new short[frameCount];
        this.pieceCount = new short[frameCount];
        this.pointStart = new short[frameCount];
        this.pointCount = new byte[frameCount];
        for (int i = 0; i < frameCount; ++i) {
            this.pieceStart[i] = this.reader.readShort();
            this.pieceCount[i] = (short)(this.reader.readByte() & 0xFF);
            this.pointStart[i] = this.reader.readShort();
            this.pointCount[i] = this.reader.readByte();
        }
        // Piece records follow: two shorts of offset and a clip index byte; shifting by 1 gives
        // two slots per piece.
        final short totalPieceCount = this.reader.readShort();
        this.pieceOffsets = new short[totalPieceCount << 1];
        this.pieceClip = new byte[totalPieceCount];
        for (int j = 0; j < totalPieceCount; ++j) {
            this.pieceOffsets[(j << 1) + 0] = this.reader.readShort();
            this.pieceOffsets[(j << 1) + 1] = this.reader.readShort();
            this.pieceClip[j] = this.reader.readByte();
        }
        // Point records follow; shifting by 2 gives four slots each, so point 3 uses entries 12 to
        // 15, and the attribute byte goes to its own array.
        final short totalPointCount = this.reader.readShort();
        this.pointOffsets = new short[totalPointCount << 2];
        this.pointAttrs = new byte[totalPointCount];
        for (int k = 0; k < totalPointCount; ++k) {
            this.pointOffsets[(k << 2) + 0] = this.reader.readShort();
            this.pointOffsets[(k << 2) + 1] = this.reader.readShort();
            this.pointOffsets[(k << 2) + 2] = (short)(this.reader.readByte() & 0xFF);
            this.pointOffsets[(k << 2) + 3] = (short)(this.reader.readByte() & 0xFF);
            this.pointAttrs[k] = this.reader.readByte();
        }
    }

    private void readSequences() {
        // Each sequence record is a short start and a short length into seqFrames, which is read
        // after them.
        final short sequenceCount = this.reader.readShort();
        this.seqStart = new short[sequenceCount];
        this.seqLength = new short[sequenceCount];
        for (int i = 0; i < sequenceCount; ++i) {
            this.seqStart[i] = this.reader.readShort();
            this.seqLength[i] = this.reader.readShort();
        }
        final short totalFrameCount = this.reader.readShort();
        this.seqFrames = new byte[totalFrameCount];
        for (int j = 0; j < totalFrameCount; ++j) {
            this.seqFrames[j] = this.reader.readByte();
        }
    }

    private void readNames(final short totalBytes) {
        // The stream covers only this block, starting at the reader's current position, and
        // reading from it leaves the reader's position unchanged.
        final ByteArrayInputStream inputBytes = new ByteArrayInputStream(this.reader.data, this.reader.position, totalBytes);
        final DataInputStream dataInput = new DataInputStream(inputBytes);
        try {
            // A signed count byte, then that many strings in DataInputStream's length-prefixed UTF
            // format.
            this.imageCount = dataInput.readByte();
            this.imageNames = new String[this.imageCount];
            // Image slots are sized here but stay empty until loadImages.
            this.images = new Image[this.imageCount];
            for (int i = 0; i < this.imageCount; ++i) {
                this.imageNames[i] = dataInput.readUTF();
            }
            inputBytes.close();
            dataInput.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

     public final void loadImages(final String pathPrefix) {
        for (int i = 0; i < this.imageCount; ++i) {
            // Each path is the prefix joined directly to the stored name, so the prefix must carry
            // any trailing separator.
            this.images[i] = ImageLoader.loadImage(new StringBuffer().append(pathPrefix).append(this.imageNames[i]).toString());
            // The name is dropped once loaded; images keep the same indices as the names.
            this.imageNames[i] = null;
        }
    }

     public final void createClips() {
        // Debug message naming the sprite being cut.
        if (GameMIDlet.self.debug) {
            System.out.println(new StringBuffer().append("\u5207\u5272\u7cbe\u7075\u56fe\u7247:").append(this.name).toString());
        }
        // A clip table of 18 entries gives 3 clipped images, indexed as pieceClip refers to them.
        final int clipCount = this.clips.length / 6;
        this.clippedImages = new Image[clipCount];
        for (int i = 0; i < clipCount; ++i) {
            final int offset = i * 6;
            // Every clip's six values are printed, joined by #.
            System.out.println(new StringBuffer().append("Clip:").append(this.clips[offset + 0]).append("#").append(this.clips[offset + 1]).append("#").append(this.clips[offset + 2]).append("#").append(this.clips[offset + 3]).append("#").append(this.clips[offset + 4]).append("#").append(this.clips[offset + 5]).toString());
            if (this.flipped) {
                // XOR with 2 toggles horizontal mirroring
                this.clippedImages[i] = Image.createImage(this.images[this.clips[offset + 0]], this.clips[offset + 1], this.clips[offset + 2], this.clips[offset + 3], this.clips[offset + 4], this.clips[offset + 5] ^ 2);
            }
            else {
                this.clippedImages[i] = Image.createImage(this.images[this.clips[offset + 0]], this.clips[offset + 1], this.clips[offset + 2], this.clips[offset + 3], this.clips[offset + 4], this.clips[offset + 5]);
            }
        }
        // The sheets are released, so from here on drawing must take the clipped path, which the
        // flag below selects.
        this.images = null;
        // Mirroring is already built into the cut images, so drawing only has to mirror positions
        // and anchors.
        this.clipped = true;
        System.gc();
    }

    // Returns the next frame index, 0 if the frame is out of range, or -1 when the sequence ends
    public final int drawSequence(final Graphics g, final int seqIndex, final int frameIndex, final int originX, final int originY) {
        try {
            // A sequence index past the table ends playback at once.
            if (seqIndex >= this.seqStart.length) {
                return -1;
            }
            // A frame past the end of seqFrames asks the caller to restart at frame 0.
            if (this.seqStart[seqIndex] + frameIndex >= this.seqFrames.length) {
                return 0;
            }
            // Masking lets frame numbers run up to 255.
            final int realFrame = this.seqFrames[this.seqStart[seqIndex] + frameIndex] & 0xFF;
            for (int j = 0; j < this.pieceCount[realFrame]; ++j) {
                final int idx = this.pieceStart[realFrame] + j;
                int rOriginX;
                int rOriginY;
                if (this.flipped) {
                    // The x offset is negated around the origin: offset 10 with originX 100 gives
                    // 90 when flipped and 110 otherwise.
                    rOriginX = -this.pieceOffsets[(idx << 1) + 0] + originX;
                    rOriginY = this.pieceOffsets[(idx << 1) + 1] + originY;
                }
                else {
                    rOriginX = this.pieceOffsets[(idx << 1) + 0] + originX;
                    rOriginY = this.pieceOffsets[(idx << 1) + 1] + originY;
                }
                // Mirrored pieces are anchored at their top-right corner, the others at their top-left
                if (this.clipped) {
                    // Masked so clip indices up to 255 address clippedImages.
                    final int clipIdx = this.pieceClip[idx] & 0xFF;
                    if (this.flipped) {
                        g.drawImage(this.clippedImages[clipIdx], rOriginX, rOriginY, Graphics.TOP | Graphics.RIGHT);
                    }
                    else {
                        g.drawImage(this.clippedImages[clipIdx], rOriginX, rOriginY, Graphics.TOP | Graphics.LEFT);
                    }
                }
                else {
                    // Clip 2 reads entries 12 to 17 of clips.
                    final int idx2 = (this.pieceClip[idx] & 0xFF) * 6;
                    if (this.flipped) {
                        g.drawRegion(this.images[this.clips[idx2 + 0]], this.clips[idx2 + 1], this.clips[idx2 + 2], this.clips[idx2 + 3], this.clips[idx2 + 4], this.clips[idx2 + 5] ^ 2, rOriginX, rOriginY, Graphics.TOP | Graphics.RIGHT);
                    }
                    else {
                        g.drawRegion(this.images[this.clips[idx2 + 0]], this.clips[idx2 + 1], this.clips[idx2 + 2], this.clips[idx2 + 3], this.clips[idx2 + 4], this.clips[idx2 + 5], rOriginX, rOriginY, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
            // With a length of 4, frame 2 returns 3 and frame 3 returns -1.
            if (frameIndex + 1 < this.seqLength[seqIndex]) {
                return frameIndex + 1;
            }
            return -1;
        }
        catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    // Returns x, y, width, height and attribute of a frame's point, or null if absent
    public final short[] getPoint(final int seqIndex, final int frameIndex, final int anchorX, final int anchorY, final int pointIndex) {
        // An unknown sequence yields null through the final return.
        if (seqIndex < this.seqStart.length) {
            final short[] points = new short[5];
            // Unlike drawSequence, a frame past the end of seqFrames gives null rather than 0.
            if (this.seqStart[seqIndex] + frameIndex > this.seqFrames.length - 1) {
                return null;
            }
            final int realFrame = this.seqFrames[this.seqStart[seqIndex] + frameIndex] & 0xFF;
            // pointCount holds the number of points per frame, so an index at or above it returns
            // null.
            if (pointIndex < this.pointCount[realFrame]) {
                // With pointStart 5 and pointIndex 1, idx is 6 and the point uses entries 24 to
                // 27.
                final int idx = this.pointStart[realFrame] + pointIndex;
                points[4] = this.pointAttrs[idx];
                // Only x and y are shifted by the anchor; x is mirrored when flipped is set, like
                // the pieces drawSequence draws.
                points[0] = (short)((this.flipped ? -this.pointOffsets[(idx << 2) + 0] : this.pointOffsets[(idx << 2) + 0]) + anchorX);
                points[1] = (short)(this.pointOffsets[(idx << 2) + 1] + anchorY);
                points[2] = this.pointOffsets[(idx << 2) + 2];
                points[3] = this.pointOffsets[(idx << 2) + 3];
                return points;
            }
        }
        return null;
    }
}
