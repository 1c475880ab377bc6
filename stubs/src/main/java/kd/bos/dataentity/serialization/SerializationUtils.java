/*
 * Stand-in for the platform's serialization helpers: Base64 through Java serialization.
 */
package kd.bos.dataentity.serialization;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Base64;

public final class SerializationUtils {
    private SerializationUtils() {
    }

    public static Object deSerializeFromBase64(String base64) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(base64)))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalArgumentException("not a serialized object", e);
        }
    }
}
