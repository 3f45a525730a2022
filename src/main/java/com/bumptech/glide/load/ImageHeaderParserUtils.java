/*
 * Asks parsers, in order, for an image's orientation or type from one of three sources: an
 * InputStream, a ByteBuffer or a FileDescriptorResource. Each public method wraps its source in a
 * small reader object that feeds one parser and then resets or closes what it opened. Two private
 * loops walk the list and stop at the first definite answer. Stream sources are marked once with a
 * 5 MiB read limit and reset after every parser; descriptor sources get a new stream per parser.
 * An IOException from a parser propagates to the caller.
 */
package com.bumptech.glide.load;

import app.stream.MarkableInputStream;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

import app.descriptor.FileDescriptorResource;

import app.pool.ByteArrayPool;

/**
 * Runs a list of ImageHeaderParser instances in list order and returns the first definite answer.
 * An empty list gives -1 or UNKNOWN.
 */
public abstract class ImageHeaderParserUtils {
    /**
     * Lets one search loop serve both streams and descriptors: each implementation knows how to
     * feed a single parser from its source.
     */
    private interface OrientationReader {
        int getOrientation(ImageHeaderParser imageHeaderParser) throws IOException;
    }

    /**
     * The type counterpart of OrientationReader, used by getTypeInternal.
     */
    private interface TypeReader {
        ImageHeaderParser.ImageType getType(ImageHeaderParser imageHeaderParser) throws IOException;
    }

    /**
     * Returns the first orientation other than -1, or -1 for a null stream. A stream that cannot
     * mark is wrapped, so every parser can rewind to the same start.
     */
    public static int getOrientation(List<ImageHeaderParser> list, final InputStream inputStream, final ByteArrayPool byteArrayPool) throws IOException {
        if (inputStream == null) {
            return -1;
        }
        InputStream markableInputStream = !inputStream.markSupported() ? new MarkableInputStream(inputStream, byteArrayPool) : inputStream;
        // 5242880 bytes is 5 MiB (5 × 1024 × 1024). A parser that reads past this before reset can
        // make reset fail.
        markableInputStream.mark(5242880);
        return getOrientationInternal(list, new OrientationReader() {
            @Override
            public final int getOrientation(ImageHeaderParser imageHeaderParser) throws IOException {
                try {
                    return imageHeaderParser.getOrientation(markableInputStream, byteArrayPool);
                } finally {
                    // Resets even when the parser throws, so the next parser and the caller see
                    // the stream from the marked position.
                    markableInputStream.reset();
                }
            }
        });
    }

    /**
     * Each parser gets a fresh stream over the descriptor, so no mark is needed. The stream is
     * closed on success and on failure, and close errors are ignored.
     */
    public static int getOrientation(List<ImageHeaderParser> list, final FileDescriptorResource fileDescriptorResource, final ByteArrayPool byteArrayPool) throws IOException {
        return getOrientationInternal(list, new OrientationReader() {
            @Override
            public final int getOrientation(ImageHeaderParser imageHeaderParser) throws IOException {
                // Stays null if open or a constructor throws, and the catch then skips close.
                InputStream inputStream = null;
                int orientation;
                try {
                    inputStream = new MarkableInputStream(new FileInputStream(fileDescriptorResource.open().getFileDescriptor()), byteArrayPool);
                    orientation = imageHeaderParser.getOrientation(inputStream, byteArrayPool);
                } catch (Throwable th) {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException ignored) {
                        }
                    }
                    // open() runs again after every attempt: here before rethrowing, and below
                    // before returning.
                    fileDescriptorResource.open();
                    // Rethrowing the Throwable compiles because the try can only throw IOException
                    // or unchecked exceptions (precise rethrow), which the throws clause allows.
                    throw th;
                }
                // Reached only on success, so inputStream is not null here.
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }
                fileDescriptorResource.open();
                return orientation;
            }
        });
    }

    /**
     * Asks the parsers in list order and stops at the first result other than -1. An IOException
     * from any parser ends the search and propagates.
     */
    private static int getOrientationInternal(List<ImageHeaderParser> list, OrientationReader orientationReader) throws IOException {
        // The size is read once, so the list must not change while the search runs.
        int size = list.size();
        for (int i = 0; i < size; i++) {
            // Example: results -1, 6, 3 return 6 after two parsers have run; if every parser gives
            // -1, the result is -1.
            int orientation = orientationReader.getOrientation(list.get(i));
            if (orientation != -1) {
                return orientation;
            }
        }
        return -1;
    }

    /**
     * Works like getOrientation on a stream but returns the image type. A null stream gives UNKNOWN, and each parser
     * starts from the marked position.
     */
    public static ImageHeaderParser.ImageType getType(List<ImageHeaderParser> list, final InputStream inputStream, final ByteArrayPool byteArrayPool) throws IOException {
        if (inputStream == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }
        InputStream markableInputStream = !inputStream.markSupported() ? new MarkableInputStream(inputStream, byteArrayPool) : inputStream;
        // Uses the same 5 MiB limit as getOrientation on a stream.
        markableInputStream.mark(5242880);
        return getTypeInternal(list, new TypeReader() {
            @Override
            public final ImageHeaderParser.ImageType getType(ImageHeaderParser imageHeaderParser) throws IOException {
                try {
                    // The stream form of getType takes no pool, unlike getOrientation.
                    return imageHeaderParser.getType(markableInputStream);
                } finally {
                    markableInputStream.reset();
                }
            }
        });
    }

    /**
     * A null buffer gives UNKNOWN. No position is saved or restored here between parsers.
     */
    public static ImageHeaderParser.ImageType getType(List<ImageHeaderParser> list, final ByteBuffer byteBuffer) throws IOException {
        if (byteBuffer == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }
        // The same buffer object is passed to every parser.
        return getTypeInternal(list, new TypeReader() {
            @Override
            public final ImageHeaderParser.ImageType getType(ImageHeaderParser imageHeaderParser) throws IOException {
                return imageHeaderParser.getType(byteBuffer);
            }
        });
    }

    /**
     * Works like getOrientation on a descriptor: each parser gets a new stream, which is closed afterwards whatever the
     * outcome.
     */
    public static ImageHeaderParser.ImageType getType(List<ImageHeaderParser> list, final FileDescriptorResource fileDescriptorResource, final ByteArrayPool byteArrayPool) throws IOException {
        return getTypeInternal(list, new TypeReader() {
            @Override
            public final ImageHeaderParser.ImageType getType(ImageHeaderParser imageHeaderParser) throws IOException {
                InputStream inputStream = null;
                ImageHeaderParser.ImageType imageType;
                try {
                    // As in getOrientation, each attempt opens the descriptor and builds its own
                    // MarkableInputStream.
                    inputStream = new MarkableInputStream(new FileInputStream(fileDescriptorResource.open().getFileDescriptor()), byteArrayPool);
                    imageType = imageHeaderParser.getType(inputStream);
                } catch (Throwable th) {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException ignored) {
                        }
                    }
                    // open() runs again after each attempt, both before rethrowing and before
                    // returning.
                    fileDescriptorResource.open();
                    throw th;
                }
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }
                fileDescriptorResource.open();
                return imageType;
            }
        });
    }

    /**
     * The first type other than UNKNOWN wins, so list order sets the priority.
     */
    private static ImageHeaderParser.ImageType getTypeInternal(List<ImageHeaderParser> list, TypeReader typeReader) throws IOException {
        int size = list.size();
        for (int i = 0; i < size; i++) {
            // Example: answers UNKNOWN, PNG, JPEG return PNG without asking the third parser.
            ImageHeaderParser.ImageType imageType = typeReader.getType(list.get(i));
            if (imageType != ImageHeaderParser.ImageType.UNKNOWN) {
                return imageType;
            }
        }
        return ImageHeaderParser.ImageType.UNKNOWN;
    }
}
