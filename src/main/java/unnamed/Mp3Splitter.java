/*
 * Splits an MP3 file into parts of roughly equal byte size on frame boundaries. setFile first
 * walks the frame headers to see whether consecutive frames share one bitrate, then rescans to
 * record each frame's file offset and byte size in the parallel arrays frameOffsets and
 * frameSizes, using a list-based scan for constant bitrate and a growing-array scan otherwise.
 * split reads that table, copies whole frames into the destination files in order and starts a new
 * file each time the bytes consumed pass the next equal share of the file length. The second scan
 * reports progress from 0 to 0.5 through the listener and split posts the upper half, so setFile
 * must run before split.
 */
package unnamed;

import com.zenderen.voicerecorder.gabriels.SplitActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class Mp3Splitter extends AudioSplitter {

    // rows: MPEG version bits, columns: layer bits
    private static final int[][] samplesPerFrame = new int[][]{
            new int[]{0, 576, 1152, 384},
            new int[]{0, 0, 0, 0},
            new int[]{0, 576, 1152, 384},
            new int[]{0, 1152, 1152, 384}
    };

    /**
     * Indexed by layerIndex like the columns of samplesPerFrame; a set padding bit adds this many
     * bytes to the computed frame length, so with layerIndex 1 a padded frame is one byte longer.
     */
    private static final int[] paddingSize = new int[]{
            0,         //Reserved
            1,         //Layer III
            1,         //Layer II
            4          //Layer I
    };

    /**
     * Indexed by the top four bits of the third header byte; values are in kbps, since the frame
     * length formulas multiply by 1000. The zero entries at both ends make a header fail the
     * bitrate check, so the scanners move on by two bytes.
     */
    static int[] bitratesV1Layer3 =
            {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0};

    /**
     * Used for both mpegVersion 2 and 3 headers; its first and last entries are zero for the same
     * reason as in the first table.
     */
    static int[] bitratesV2Layer3 =
            {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0};

    /**
     * Indexed by bits 2 and 3 of the third header byte; the final zero rejects the header the same
     * way a zero bitrate does.
     */
    static int[] sampleRatesV1 =
            {44100, 48000, 32000, 0};

    static int[] sampleRatesV2 =
            {22050, 24000, 16000, 0};

    static int[] sampleRatesV25 =
            {11025, 12000, 8000, 0};

    /**
     * Integer mean of accepted frame bitrates in kbps; the array scan also uses its running value
     * to size the frame table when it grows.
     */
    private int averageBitrate;
    private int bitrateSum;
    private int fileLength;
    /**
     * Byte length of each accepted frame, parallel to frameOffsets, which holds the file position
     * of each frame header; only the first frameCount entries are meaningful, since the array scan
     * leaves spare capacity.
     */
    private int[] frameSizes;
    private int[] frameOffsets;
    private int sampleRate;
    /**
     * Length of the frame arrays during the array scan; starts at 64 and at least doubles each
     * time frameCount reaches it.
     */
    private int frameCapacity;
    /**
     * Track the extreme gain values seen; they start at 255 and 0 so the first accepted frame sets
     * both.
     */
    private int maxGain;
    private int minGain;
    private int frameCount;
    /**
     * Bits 3-4 and bits 1-2 of the second header byte, taken from the latest accepted header and
     * used as the row and column of samplesPerFrame.
     */
    private int mpegVersionIndex;
    private int layerIndex;
    /**
     * Chooses the scan in setFile and tells split whether the first recorded frame was already
     * removed from the table.
     */
    private boolean constantBitrate;

    static SplitterFactory createFactory() {
        return new Mp3SplitterFactory();
    }

    @Override
    public void reset() {
        // split reads both arrays, so setFile must be called again after reset before another
        // split.
        frameSizes = null;
        frameOffsets = null;
    }

    @Override
    public void setFile(File file) throws IOException {
        super.setFile(file);

        // hasConstantBitrate reads through the file once, and the chosen scan then reads it a
        // second time.
        if (hasConstantBitrate()) {
            constantBitrate = true;
            scanFramesList();
        } else {
            constantBitrate = false;
            scanFramesArray();
        }
    }

    /**
     * Expects one File per part in destFiles; each is created if needed and opened with
     * FileOutputStream, which overwrites existing content.
     */
    @Override
    public void split(ArrayList<File> destFiles) throws IOException {
        super.split(destFiles);
        int allPartsCount = destFiles.size();

        int currentPartIdx = 1;
        int currentOffset = 0;
        int end = this.frameCount;
        int start = 0;
        byte[] frameData;
        FileInputStream input;
        FileOutputStream output;
        // Each part ends after the first frame that carries the consumed byte count past the next
        // multiple of this share. For a 9,000,000-byte file and three parts the share is
        // 3,000,000, so part 1 closes after 3,000,000 bytes, part 2 after 6,000,000, and part 3
        // takes the rest. An empty destFiles list makes this division throw ArithmeticException.
        int partBorderOffset = (int) this.file.length() / allPartsCount;
        int curFrameIdx;
        int frameOffset;
        int frameSize;
        boolean createDstFile;
        int progressCount = 0;

        // The array scan keeps its first recorded frame, so here it is skipped by starting at
        // index 1, and the last frame is dropped as well; the list scan already removed its first
        // frame.
        if (!this.constantBitrate) {
            end--;
            start = 1;
        }

        // Fewer than four usable frames is rejected before any file is opened.
        if (end <= 3) {
            throw new IOException("File small exception");
        }

        input = new FileInputStream(this.file);
        curFrameIdx = 0;
        // The read buffer is sized to the largest frame so any frame fits in one read into it.
        for (int i = 0; i < end; i++) {
            if (this.frameSizes[start + i] > curFrameIdx) {
                curFrameIdx = this.frameSizes[start + i];
            }
        }

        frameData = new byte[curFrameIdx];
        output = null;
        createDstFile = true;
        for (curFrameIdx = 0; curFrameIdx < end; curFrameIdx++) {
            // currentOffset counts the bytes consumed from input so far, so the difference is the
            // gap of non-frame bytes before this frame, which is skipped. Example: after a frame
            // ending at byte 1,418, a frame starting at 1,420 gives a skip of 2.
            frameOffset = this.frameOffsets[start + curFrameIdx] - currentOffset;
            frameSize = this.frameSizes[start + curFrameIdx];

            if (frameOffset > 0) {
                input.skip((long) frameOffset);
                currentOffset += frameOffset;
            }

            input.read(frameData, 0, frameSize);
            currentOffset += frameSize;
            // A part's file is created and opened only when its first frame is ready to be
            // written.
            if (createDstFile) {
                File dstFile = destFiles.get(currentPartIdx - 1);
                dstFile.createNewFile();
                output = new FileOutputStream(dstFile);
                createDstFile = false;
            }

            output.write(frameData, 0, frameSize);

            // The last part is never closed here because currentPartIdx stops at allPartsCount, so
            // all remaining frames go into it and it is closed after the loop.
            if (currentOffset > partBorderOffset * currentPartIdx && currentPartIdx < allPartsCount) {
                if (output != null) {
                    output.close();
                }
                createDstFile = true;
                currentPartIdx++;
            }
            progressCount++;
            if(progressCount % 20 == 0) {
                // Split progress maps onto the upper half: with start 0 and end 1,000, frame 499
                // gives 499 / 2000 = 0.2495, posted as (int) 74.95 = 74 percent.
                double fractionComplete = (double) (start + curFrameIdx) / (double) (end * 2);
                SplitActivity.postMessageWithProgress(10,(int)(100*(fractionComplete+0.5)));
            }
            // Checked after each frame is written; on cancel the open part is closed after the
            // loop with the frames written so far.
            if(FileSplitter.splitCancelled){
                break;
            }
        }

        if (output != null) {
            output.close();
        }

        input.close();
    }

    /**
     * Returns true once it gets within 12 bytes of the end without meeting two accepted headers in
     * a row whose nonzero bitrates differ, and false at the first such pair. It also sets
     * fileLength, mpegVersionIndex and layerIndex. A file of 12 bytes or less returns true without
     * reading.
     */
    private boolean hasConstantBitrate() throws IOException {
        byte[] frameData = new byte[12];
        FileInputStream input;
        boolean rc;
        // Walk the frame headers; stops early when a frame's bitrate differs from the previous one
        int mpegVersion;
        int currentBitrate = 0;
        // File position of frameData[0]; every skip and shift updates it so the end check stays
        // correct.
        int frameFilePos = 0;
        // Number of valid bytes already in frameData; the read loop fills only the rest, so bytes
        // shifted forward are not read again.
        int bytesRead = 0;
        int sampleRate = 0;
        int headerSkippable = 0;
        int skipSize;
        int padding;
        boolean firstCheck = true;

        this.fileLength = (int) this.file.length();
        input = new FileInputStream(this.file);

        rc = false;
        while (true) {
            if (frameFilePos >= this.fileLength - 12) {
                rc = true;
                break;
            }
            // read may return fewer bytes than asked, so the loop keeps reading until 12 bytes are
            // buffered.
            for (int bytesToRead = 12; bytesRead < bytesToRead; bytesRead += input.read(frameData, bytesRead, bytesToRead - bytesRead)) {
                ;
            }
            if (firstCheck) {
                firstCheck = false;

                try {
                    // Check and skip ID3 tag (if exists)
                    if (frameData[0] == 73 && frameData[1] == 68 && frameData[2] == 51) {
                        if (frameData[6] < 128) {
                            // The tag size is stored as four 7-bit groups: bytes 0, 0, 2, 1 give
                            // (2 << 7) | 1 = 257. With 12 bytes already read, skipping size - 2
                            // leaves the stream at byte size + 10, the same amount added to
                            // frameFilePos.
                            headerSkippable = (frameData[6] & 127) << 21
                                    | (frameData[7] & 127) << 14
                                    | (frameData[8] & 127) << 7
                                    | frameData[9] & 127;
                            headerSkippable -= 2;
                            input.skip((long) headerSkippable);
                            frameFilePos += headerSkippable + 12;
                            bytesRead = 0;
                            continue;
                        }
                    }
                } catch (Exception ignored) {
                    ;
                }
            }

            //Find next possible frame header
            int offset = 0;

            // -1 is the signed byte 0xFF; offset becomes the index of the first one, or 12 if
            // there is none.
            for (; offset < 12 && frameData[offset] != -1; ++offset) {
                ;
            }

            //Skip non-header data
            if (offset > 0) {
                // Shifts the buffer so the candidate byte sits at index 0 and keeps the bytes
                // after it; when no 0xFF was found the whole buffer is discarded and 12 new bytes
                // are read.
                frameFilePos += offset;
                for (int i = 0; i < 12 - offset; ++i) {
                    frameData[i] = frameData[i + offset];
                }
                bytesRead = 12 - offset;
                continue;
            }

            // The second byte must be one of three value pairs, mapped to mpegVersion 1, 2 or 3;
            // otherwise the 0xFF was not a header and the search moves one byte on.
            if (frameData[1] == -6 || frameData[1] == -5) {
                mpegVersion = 1;
            } else if (frameData[1] == -14 || frameData[1] == -13) {
                mpegVersion = 2;
            } else if (frameData[1] == -29 || frameData[1] == -30) {
                mpegVersion = 3;
            } else {
                //Advance file pos by 1
                ++frameFilePos;

                for (int i = 0; i < 11; ++i) {
                    frameData[i] = frameData[i + 1];
                }
                bytesRead = 11;
                continue;
            }

            if (mpegVersion == 1) {
                // A break here leaves rc false, so the caller picks the array scan.
                if (currentBitrate != 0 && currentBitrate != bitratesV1Layer3[(frameData[2] & 240) >> 4]) {
                    break;
                }

                currentBitrate = bitratesV1Layer3[(frameData[2] & 240) >> 4];
                sampleRate = sampleRatesV1[(frameData[2] & 12) >> 2];
            } else if (mpegVersion == 2) {
                if (currentBitrate != 0 && currentBitrate != bitratesV2Layer3[(frameData[2] & 240) >> 4]) {
                    break;
                }

                currentBitrate = bitratesV2Layer3[(frameData[2] & 240) >> 4];
                sampleRate = sampleRatesV2[(frameData[2] & 12) >> 2];
            } else if (mpegVersion == 3) {
                if (currentBitrate != 0 && currentBitrate != bitratesV2Layer3[(frameData[2] & 240) >> 4]) {
                    break;
                }

                currentBitrate = bitratesV2Layer3[(frameData[2] & 240) >> 4];
                sampleRate = sampleRatesV25[(frameData[2] & 12) >> 2];
            } else {
                mpegVersion = 0;
                sampleRate = 0;
            }
            //Calc header information
            if (currentBitrate != 0 && sampleRate != 0) {
                padding = (frameData[2] & 2) >> 1;
                mpegVersionIndex = (frameData[1] & 24) >> 3;
                layerIndex = (frameData[1] & 6) >> 1;
                // Frame length in bytes, in integer arithmetic left to right: at 128 kbps, 44,100
                // Hz, mpegVersionIndex 3 and layerIndex 1, 128 * 1000 * 1152 / 8 / 44100 = 417,
                // plus 1 if the padding bit is set.
                offset = currentBitrate * 1000 * samplesPerFrame[mpegVersionIndex][layerIndex] / 8 / sampleRate + padding * paddingSize[layerIndex];

                // The 12 header bytes are already read, so only the rest of the frame is skipped
                // and the next pass reads the next frame's header.
                skipSize = offset - 12;
                input.skip((long) skipSize);
                frameFilePos += offset;
                bytesRead = 0;
            } else {
                // A header with a zero bitrate or sample rate is dropped by moving two bytes on
                // and keeping the other ten.
                for (int ix = 0; ix < 10; ++ix) {
                    frameData[ix] = frameData[ix + 2];
                }

                frameFilePos += 2;
                bytesRead = 10;
            }
        }

        if (input != null) {
            input.close();
        }

        return rc;
    }

    /**
     * Records every accepted frame, including the first, into arrays that grow as needed; used
     * when bitrates vary. It also sets sampleRate, bitrateSum, minGain, maxGain and
     * averageBitrate, and stops early if the listener returns false.
     */
    private void scanFramesArray() throws IOException {
        int mpegVersion;
        byte[] frameData = new byte[12];
        this.frameCount = 0;
        this.frameCapacity = 64;
        this.frameOffsets = new int[this.frameCapacity];
        this.frameSizes = new int[this.frameCapacity];

        int mainPointer;
        int curBitrate;
        int syncBits;
        FileInputStream input;
        int bytesRead = 0;
        int offset;
        int framesDataSize;
        int layerId = 0;
        int sampleRate = 0;
        int headerBits = 0;
        int padding = 0;
        int gain;
        boolean firstCheck = true;
        int processedCount = 0;


        this.bitrateSum = 0;
        this.minGain = 255;
        this.maxGain = 0;
        this.fileLength = (int) this.file.length();
        input = new FileInputStream(this.file);

        // Runs while at least 13 bytes remain from mainPointer to the end of the file.
        for (mainPointer = 0; mainPointer < this.fileLength - 12; ) {
            for (; bytesRead < 12; bytesRead += input.read(frameData, bytesRead, 12 - bytesRead)) {
                ;
            }

            if (firstCheck) {
                try {
                    // Unlike the list scan, a tag found at the start is skipped whatever its size;
                    // the size arithmetic matches hasConstantBitrate.
                    if (frameData[0] == 73 && frameData[1] == 68 && frameData[2] == 51
                            && frameData[6] < 128) {
                        syncBits = (frameData[6] & 127) << 21
                                | (frameData[7] & 127) << 14
                                | (frameData[8] & 127) << 7
                                | frameData[9] & 127;
                        syncBits -= 2;
                        firstCheck = false;
                        input.skip((long) syncBits);
                        mainPointer += syncBits + 12;
                        bytesRead = 0;
                        continue;
                    }
                } catch (Exception ignored) {
                    ;
                }

                firstCheck = false;
            }

            offset = 0;

            for (; offset < 12 && frameData[offset] != -1; ++offset) {
                ;
            }

            // Counts loop passes that reach this point, including passes that only shift the
            // buffer, so reports come every 20 passes rather than every 20 frames. Dividing by
            // twice the file length keeps scan progress between 0 and 0.5.
            if (this.listener != null) {
                ++processedCount;
                if (processedCount % 20 == 0) {
                    double fractionComplete = mainPointer * 1.0D / (this.fileLength * 2.0D);
                    if (!this.listener.onProgress(fractionComplete)) {
                        break;
                    }
                }
            }

            if (offset > 0) {
                mainPointer += offset;
                for (int i = 0; i < 12 - offset; ++i) {
                    frameData[i] = frameData[i + offset];
                }
                bytesRead = 12 - offset;
            } else {
                if (frameData[1] == -6 || frameData[1] == -5) {
                    mpegVersion = 1;
                } else if (frameData[1] == -14 || frameData[1] == -13) {
                    mpegVersion = 2;
                } else if (frameData[1] == -29 || frameData[1] == -30) {
                    mpegVersion = 3;
                } else {
                    ++mainPointer;

                    for (int i = 0; i < 11; ++i) {
                        frameData[i] = frameData[i + 1];
                    }
                    bytesRead = 11;
                    continue;
                }

                syncBits = (frameData[1] & 6) >> 1;
                // Renumbers the two layer bits: 3 becomes 1, 2 stays 2, 1 becomes 3 and 0 stays 0.
                layerId = syncBits == 2 ? 2 : (syncBits == 1 ? 3 : (syncBits == 3 ? 1 : 0));
                if (mpegVersion == 1) {
                    curBitrate = bitratesV1Layer3[(frameData[2] & 240) >> 4];
                    sampleRate = sampleRatesV1[(frameData[2] & 12) >> 2];
                } else if (mpegVersion == 2) {
                    curBitrate = bitratesV2Layer3[(frameData[2] & 240) >> 4];
                    sampleRate = sampleRatesV2[(frameData[2] & 12) >> 2];
                } else if (mpegVersion == 3) {
                    curBitrate = bitratesV2Layer3[(frameData[2] & 240) >> 4];
                    sampleRate = sampleRatesV25[(frameData[2] & 12) >> 2];
                } else {
                    curBitrate = 0;
                    sampleRate = 0;
                }

                //Calc header information
                if (curBitrate != 0 && sampleRate != 0) {
                    this.sampleRate = sampleRate;
                    headerBits = frameData[2] & 2;
                    padding = headerBits >> 1;

                    // Frame length here uses a coefficient chosen by mpegVersion and layerId
                    // instead of the samplesPerFrame table: for mpegVersion 1 with layerId 2 or 3,
                    // 128 * 144 * 1000 / 44100 gives 417, plus 1 for a set padding bit.
                    if (mpegVersion == 1) {
                        if (layerId == 1) {
                            offset = curBitrate * 48 * 1000 / sampleRate + padding;
                        } else if (layerId != 2 && layerId != 3) {
                            offset = 0;
                        } else {
                            offset = curBitrate * 144 * 1000 / sampleRate + padding;
                        }
                    } else if (layerId == 1) {
                        offset = curBitrate * 24 * 1000 / sampleRate + padding;
                    } else if (layerId != 2 && layerId != 3) {
                        offset = curBitrate * 144 * 1000 / sampleRate + padding;
                    } else {
                        offset = curBitrate * 72 * 1000 / sampleRate + padding;
                    }

                    // When both top bits of the fourth header byte are set, the gain comes from a
                    // bit position that depends on mpegVersion; otherwise only mpegVersion 1 reads
                    // a gain and the others record 0. Each gain joins bits from two bytes into an
                    // 8-bit value, 0 to 255.
                    headerBits = frameData[3] & 192;
                    if (headerBits == 192) {
                        if (mpegVersion == 1) {
                            gain = ((frameData[10] & 1) << 7)
                                    + ((frameData[11] & 254) >> 1);
                        } else {
                            gain = ((frameData[9] & 3) << 6)
                                    + ((frameData[10] & 252) >> 2);
                        }
                    } else if (mpegVersion == 1) {
                        gain = ((frameData[9] & 127) << 1) + ((frameData[10] & 128) >> 7);
                    } else {
                        gain = 0;
                    }

                    this.bitrateSum += curBitrate;
                    this.frameOffsets[this.frameCount] = mainPointer;
                    this.frameSizes[this.frameCount] = offset;
                    if (gain < this.minGain) {
                        this.minGain = gain;
                    }
                    if (gain > this.maxGain) {
                        this.maxGain = gain;
                    }
                    ++this.frameCount;

                    // Full arrays are replaced by larger copies sized from the estimate below; the
                    // copy keeps the first frameCount entries.
                    if (this.frameCount == this.frameCapacity) {
                        this.averageBitrate = this.bitrateSum / this.frameCount;
                        // expected frame count plus 10%
                        framesDataSize = this.fileLength / this.averageBitrate
                                * sampleRate / 144000 * 11 / 10;
                        // The floor guarantees at least doubling, so the arrays have room for the
                        // next frame. Example: 5,000,000 bytes at an average of 128 and 44,100 Hz
                        // gives 5,000,000 / 128 = 39,062, then * 44100 / 144000 = 11,962, then *
                        // 11 / 10 = 13,158.
                        if (framesDataSize < frameCapacity * 2) {
                            framesDataSize = this.frameCapacity * 2;
                        }

                        int[] newOffsets = new int[framesDataSize];
                        int[] newSizes = new int[framesDataSize];

                        for (int i = 0; i < this.frameCount; i++) {
                            newOffsets[i] = frameOffsets[i];
                            newSizes[i] = frameSizes[i];
                        }
                        frameOffsets = newOffsets;
                        frameSizes = newSizes;
                        frameCapacity = framesDataSize;
                    }

                    // Skips the frame body after the 12 header bytes already read, so the next
                    // pass starts at the next frame.
                    framesDataSize = offset - 12;
                    input.skip((long) framesDataSize);
                    mainPointer += offset;
                    bytesRead = 0;
                } else {
                    for (int ix = 0; ix < 10; ++ix) {
                        frameData[ix] = frameData[ix + 2];
                    }
                    mainPointer += 2;
                    bytesRead = 10;
                }
            }
        }

        // A scan that found no frame, or was stopped before one, leaves averageBitrate 0 so
        // nothing divides by zero.
        if (this.frameCount > 0) {
            this.averageBitrate = this.bitrateSum / this.frameCount;
        } else {
            this.averageBitrate = 0;
        }

        input.close();
    }

    /**
     * Collects accepted frames into lists, then converts them to the frameSizes and frameOffsets
     * arrays; used when hasConstantBitrate returned true. The first accepted frame is removed at
     * the end, so frameOffsets[0] holds the second frame and split can start at index 0.
     */
    private void scanFramesList() throws IOException {
        int headerBits;
        byte[] frameData = new byte[12];
        ArrayList<Integer> offsetValues;
        ArrayList<Integer> sizeValues;
        ArrayList<Integer> gainValues;
        offsetValues = new ArrayList();
        sizeValues = new ArrayList<>();
        gainValues = new ArrayList();
        this.frameCount = 0;
        this.frameCapacity = 64;
        FileInputStream input;
        int curBitrate;
        int bytesRead = 0;
        int offset;
        int processedCount = 0;
        int mpegVersion;
        int gain;
        int sampleRate = 0;
        int padding;
        int firstBitrate = 0;
        boolean firstCheck = true;

        // prepare
        this.bitrateSum = 0;
        this.minGain = 255;
        this.maxGain = 0;
        this.fileLength = (int) this.file.length();
        input = new FileInputStream(this.file);

        for (int mainPointer = 0; mainPointer < this.fileLength - 12; ) {
            for (; bytesRead < 12; bytesRead += input.read(frameData, bytesRead, 12 - bytesRead)) {
                ;
            }

            if (firstCheck) {
                try {
                    // Skip a large ID3 tag; scanning goes on with the bytes after it
                    if (frameData[0] == 73 && frameData[1] == 68 && frameData[2] == 51) {
                        offset = (frameData[6] & 127) << 21 | (frameData[7] & 127) << 14 | (frameData[8] & 127) << 7 | frameData[9] & 127;
                        // The skip happens only when the tag is over 5% of the file: a
                        // 300,000-byte tag in a 4,000,000-byte file (0.075) is skipped, while a
                        // smaller tag is left to the byte-by-byte header search.
                        if ((float) offset / (float) this.fileLength > 0.05) {
                            offset -= 2;
                            input.skip((long) offset);
                            // bytesRead is 12 here, so mainPointer ends at the tag size plus 10,
                            // matching the stream position after the skip.
                            mainPointer += offset + bytesRead;
                            firstCheck = false;
                            bytesRead = 0;
                            continue;
                        }
                    }
                } catch (Exception ignored) {
                    ;
                }

                firstCheck = false;
            }

            offset = 0;

            for (; offset < 12 && frameData[offset] != -1; ++offset) {
                ;
            }

            // A false return from the listener stops the scan, keeping the frames found so far.
            if (this.listener != null) {
                ++processedCount;
                if (processedCount % 20 == 0) {
                    double fractionComplete = mainPointer * 1.0D / (this.fileLength * 2.0D);
                    if (!this.listener.onProgress(fractionComplete)) {
                        break;
                    }
                }
            }
            if (offset > 0) {
                for (int i = 0; i < 12 - offset; ++i) {
                    frameData[i] = frameData[i + offset];
                }

                mainPointer += offset;
                bytesRead = 12 - offset;
            } else {
                if (frameData[1] == -6 || frameData[1] == -5) {
                    mpegVersion = 1;
                } else if (frameData[1] == -14 || frameData[1] == -13) {
                    mpegVersion = 2;
                } else if (frameData[1] == -29 || frameData[1] == -30) {
                    mpegVersion = 3;
                } else {
                    mainPointer += 1;

                    for (int i = 0; i < 11; ++i) {
                        frameData[i] = frameData[i + 1];
                    }
                    bytesRead = 11;
                    continue;
                }

                if (mpegVersion == 1) {
                    curBitrate = bitratesV1Layer3[(frameData[2] & 240) >> 4];
                    sampleRate = sampleRatesV1[(frameData[2] & 12) >> 2];
                } else if (mpegVersion == 2) {
                    curBitrate = bitratesV2Layer3[(frameData[2] & 240) >> 4];
                    sampleRate = sampleRatesV2[(frameData[2] & 12) >> 2];
                } else if (mpegVersion == 3) {
                    curBitrate = bitratesV2Layer3[(frameData[2] & 240) >> 4];
                    sampleRate = sampleRatesV25[(frameData[2] & 12) >> 2];
                } else {
                    curBitrate = 0;
                    sampleRate = 0;
                }

                if (curBitrate != 0 && sampleRate != 0) {
                    this.sampleRate = sampleRate;
                    headerBits = frameData[2] & 2;
                    padding = headerBits >> 1;
                    this.mpegVersionIndex = (frameData[1] & 24) >> 3;
                    this.layerIndex = (frameData[1] & 6) >> 1;
                    // Same frame length formula as in hasConstantBitrate, using this header's own
                    // index bits.
                    offset = curBitrate * 1000 * Mp3Splitter.samplesPerFrame[mpegVersionIndex][layerIndex] / 8 / sampleRate + padding * Mp3Splitter.paddingSize[layerIndex];

                    headerBits = frameData[3] & 192;
                    if (headerBits == 192) {
                        if (mpegVersion == 1) {
                            gain = ((frameData[10] & 1) << 7)
                                    + ((frameData[11] & 254) >> 1);
                        } else {
                            gain = ((frameData[9] & 3) << 6)
                                    + ((frameData[10] & 252) >> 2);
                        }
                    } else if (mpegVersion == 1) {
                        gain = ((frameData[9] & 127) << 1) + ((frameData[10] & 128) >> 7);
                    } else {
                        gain = 0;
                    }

                    this.bitrateSum += curBitrate;
                    offsetValues.add(mainPointer);
                    sizeValues.add(offset);
                    gainValues.add(gain);

                    if (this.frameCount == 0) {
                        // Remembered so its bitrate can be taken back out of bitrateSum when the
                        // first frame is dropped after the loop.
                        firstBitrate = curBitrate;
                    }

                    if (gain < this.minGain) {
                        this.minGain = gain;
                    }

                    if (gain > this.maxGain) {
                        this.maxGain = gain;
                    }

                    this.frameCount += 1;
                    offset -= 12;
                    input.skip((long) offset);
                    // offset was reduced by 12 for the skip, so adding 12 back moves mainPointer
                    // by the whole frame length.
                    mainPointer += offset + 12;
                    bytesRead = 0;
                } else {
                    for (int ix = 0; ix < 10; ++ix) {
                        frameData[ix] = frameData[ix + 2];
                    }
                    mainPointer += 2;
                    bytesRead = 10;
                }
            }
        }

        if (this.frameCount > 0) {
            // Removing index 0 from every list while lowering frameCount and bitrateSum keeps the
            // lists, the count and the sum in step.
            offsetValues.remove(0);
            sizeValues.remove(0);
            gainValues.remove(0);
            this.frameCount -= 1;
            this.bitrateSum -= firstBitrate;
        }

        this.frameSizes = this.toIntArray(sizeValues);
        this.frameOffsets = this.toIntArray(offsetValues);
        if (this.frameCount > 0) {
            this.averageBitrate = this.bitrateSum / this.frameCount;
        } else {
            this.averageBitrate = 0;
        }

        input.close();
    }

    /**
     * Copies the list into a new int array of equal length, unboxing each element.
     */
    private int[] toIntArray(ArrayList<Integer> list) {
        int[] ret = new int[list.size()];

        for (int i = 0; i < list.size(); ++i) {
            ret[i] = list.get(i);
        }

        return ret;
    }

    /**
     * Listed in AudioSplitter's factory table; it claims only the lowercase extension mp3, which
     * matches because createSplitter lowercases file names before the lookup.
     */
    static class Mp3SplitterFactory implements SplitterFactory {
        Mp3SplitterFactory() {
        }

        @Override
        public AudioSplitter create() {
            return new Mp3Splitter();
        }

        @Override
        public String[] getExtensions() {
            return new String[]{"mp3"};
        }
    }
}
