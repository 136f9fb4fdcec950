/*
 * Gives the splitter framework a WavSplitter for files with the wav extension. setFile walks the
 * RIFF chunks to find the fmt chunk and the data chunk's offset and length. split then copies that
 * data in order through one input stream into the destination files, dividing it evenly by whole
 * frames. Progress goes through two channels: setFile reports 0.5 to the listener, and split posts
 * 50 to 100 through SplitActivity. The shared FileSplitter.splitCancelled flag stops the copying
 * between buffers and between parts.
 */
package unnamed;

import com.zenderen.voicerecorder.gabriels.SplitActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Splitter factory for the app's other recording format, WAV. Each part is written as a whole
 * WAV file: RIFF header, fmt chunk, and a data chunk cut at whole sample frames.
 */
public class AltSplitterFactory implements AudioSplitter.SplitterFactory {

    static AudioSplitter.SplitterFactory createFactory() {
        return new AltSplitterFactory();
    }

    @Override
    public AudioSplitter create() {
        return new WavSplitter();
    }

    @Override
    public String[] getExtensions() {
        return new String[]{"wav"};
    }

    static class WavSplitter extends AudioSplitter {
        private WavFmtChunk fmtChunk;
        // first: offset of the PCM data in the file, second: its length in bytes
        private IntPair dataChunk;

        @Override
        public void reset() {
            // setFile only searches while dataChunk is null, so reset must run before a new file
            // is set.
            fmtChunk = null;
            dataChunk = null;
        }

        @Override
        public void setFile(File audioFile) throws IOException {
            super.setFile(audioFile);
            FileInputStream input = new FileInputStream(audioFile);
            try {
                new RiffHeader().readFrom(input);
                // RiffHeader has consumed the first 12 bytes, so chunks start at offset 12.
                long position = 12;
                while (dataChunk == null) {
                    // Each chunk begins with a 4-byte tag and a 4-byte little-endian size.
                    String id = ByteUtils.readFourCc(input);
                    long size = ByteUtils.readUnsignedInt32(input);
                    if (id.equals("fmt ")) {
                        // WavFmtChunk reads its own tag and size, so step back over them.
                        input.getChannel().position(position);
                        fmtChunk = new WavFmtChunk();
                        fmtChunk.readFrom(input);
                    } else if (id.equals("data")) {
                        if (fmtChunk == null) {
                            throw new IOException("data chunk before fmt chunk");
                        }
                        // Bytes from the start of the data (after its 8-byte header) to the end of
                        // the file.
                        long available = audioFile.length() - (position + 8);
                        // A recording that was not closed cleanly may hold no size or a wrong one:
                        // the data then runs to the end of the file.
                        if (size <= 0 || size > available) {
                            size = available;
                        }
                        dataChunk = new IntPair();
                        dataChunk.setFirst((int) (position + 8));
                        dataChunk.setSecond((int) size);
                        break;
                    } else {
                        // Odd-sized chunks carry one pad byte, so a size of 7 skips 8.
                        input.skip(size + (size & 1));
                    }
                    // Offset of the next chunk header; from 12, a fmt chunk of size 16 leads to
                    // 36.
                    position += 8 + size + (size & 1);
                    // Setting the channel position absolutely means a short skip, or fmt parsing
                    // that stops early, cannot misalign the next header.
                    input.getChannel().position(position);
                }
            } finally {
                input.close();
            }
            // blockAlign is a divisor in split, so zero or negative values are rejected here.
            if (fmtChunk.getBlockAlign() <= 0) {
                throw new IOException("invalid block align: " + fmtChunk.getBlockAlign());
            }
            if (listener != null) {
                // setFile accounts for the first half of the progress.
                listener.onProgress(0.5);
            }
        }

        @Override
        public void split(ArrayList<File> destFiles) throws IOException {
            super.split(destFiles);
            int allPartsCount = destFiles.size();
            int blockAlign = fmtChunk.getBlockAlign();
            // The stored int is read as unsigned. Bytes of a trailing partial frame are dropped.
            long frames = (dataChunk.getSecond() & 0xFFFFFFFFL) / blockAlign;
            // Fewer frames than parts leaves some part empty, which is refused.
            long framesPerPart = frames / allPartsCount;
            if (framesPerPart < 1) {
                throw new IOException("File small exception");
            }
            long total = frames * blockAlign;
            long done = 0;
            byte[] buffer = new byte[64 * 1024];

            FileInputStream input = new FileInputStream(file);
            try {
                // Parts are read one after another from this single position, so they must be
                // written in order.
                input.getChannel().position(dataChunk.getFirst());
                for (int part = 0; part < allPartsCount && !FileSplitter.splitCancelled; part++) {
                    // The last part takes the frames left over by the division.
                    long partFrames = part == allPartsCount - 1
                            ? frames - framesPerPart * (allPartsCount - 1) : framesPerPart;
                    long dataSize = partFrames * blockAlign;
                    File dstFile = destFiles.get(part);
                    dstFile.createNewFile();
                    FileOutputStream output = new FileOutputStream(dstFile);
                    try {
                        RiffHeader riffHeader = new RiffHeader();
                        // The RIFF size includes the pad byte written after odd-sized data.
                        riffHeader.setRiffSize(36 + dataSize + (dataSize & 1));
                        riffHeader.writeTo(output);
                        fmtChunk.writeTo(output);
                        output.write("data".getBytes());
                        output.write(ByteUtils.toBytes4((int) dataSize));
                        long left = dataSize;
                        while (left > 0) {
                            int count = input.read(buffer, 0, (int) Math.min(buffer.length, left));
                            if (count < 0) {
                                throw new IOException("unexpected end of file");
                            }
                            output.write(buffer, 0, count);
                            left -= count;
                            done += count;
                            SplitActivity.postMessageWithProgress(10,
                                    (int) (100 * (0.5 + done / (total * 2.0))));
                            if (FileSplitter.splitCancelled) {
                                // Cancelling ends this copy; the outer loop condition then skips
                                // the remaining parts.
                                break;
                            }
                        }
                        // A chunk of odd length is followed by a pad byte.
                        if ((dataSize & 1) == 1) {
                            output.write(0);
                        }
                    } finally {
                        output.close();
                    }
                }
            } finally {
                input.close();
            }
        }
    }
}
