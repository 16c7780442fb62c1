/*
 * Turns a MultiAssociativeArray of strings into a flat byte stream of key and value pairs, and
 * back. write emits one key and value pair for each value, in key order and then value order. read
 * rebuilds the entries through a Builder until the stream ends, so a key with several values comes
 * back with all of them in the same order.
 */
package oracle.dbtools.common.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class MultiAssociativeArrays {
    private MultiAssociativeArrays() {
    }

    /**
     * Writes and reads the entries of a {@link MultiAssociativeArray} as bytes.
     */
    public interface Serializer<K, V> {
        void write(MultiAssociativeArray<K, V> values, OutputStream out) throws IOException;

        MultiAssociativeArray<K, V> read(InputStream in) throws IOException;
    }

    /**
     * A serializer of text keys and values: each entry a key and a value in modified UTF-8, one
     * entry for each value of a key.
     */
    public static Serializer<String, String> stringSerializer() {
        return new Serializer<String, String>() {
            @Override
            public void write(MultiAssociativeArray<String, String> values, OutputStream out) throws IOException {
                DataOutputStream data = new DataOutputStream(out);
                for (String key : values.keys()) {
                    for (String value : values.values(key)) {
                        // writeUTF throws UTFDataFormatException when the modified UTF-8 form of a
                        // string is longer than 65535 bytes.
                        data.writeUTF(key);
                        data.writeUTF(value);
                    }
                }
                // Flushes so that the bytes reach out, but leaves closing the stream to the
                // caller.
                data.flush();
            }

            @Override
            public MultiAssociativeArray<String, String> read(InputStream in) throws IOException {
                DataInputStream data = new DataInputStream(in);
                MultiAssociativeArray.Builder<String, String> values = MultiAssociativeArray.builder();
                while (true) {
                    String key;
                    try {
                        // Reaching the end of the stream where a key would start is the normal end
                        // of the data.
                        key = data.readUTF();
                    } catch (EOFException end) {
                        return values.build();
                    }
                    // An end of stream here, after a key, is not caught, so read fails with
                    // EOFException because that entry lacks its value.
                    values.add(key, data.readUTF());
                }
            }
        };
    }
}
