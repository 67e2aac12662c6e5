package com.galmetra.main;

import android.util.Base64;

import com.galmetra.util.Log;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

/**
 * Decodes JWT parts for reading only; nothing here checks the signature part.
 */
public class JWTUtils {

    /**
     * Decodes the body (payload) of a JWT string into a JSON string.
     *
     * @param jwt The JWT string in "header.payload.signature" format.
     * @return The decoded payload in JSON format.
     * @throws Exception If the JWT format is invalid.
     */
    public static String decodeJwtBody(String jwt) throws Exception {
        // Fewer than two dot-separated parts, or invalid Base64 in them, throws an exception that
        // is not caught here and reaches the caller.
        try {
            // Split the JWT into its three parts
            String[] jwtParts = jwt.split("\\.");
            Log.debug("JWT_DECODED", "Header: " + decodeBase64Part(jwtParts[0]));

            // Decode the payload (Base64URL format)
            String payload = decodeBase64Part(jwtParts[1]);

            Log.debug("JWT_DECODED", "Body: " + payload);
            return payload;

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // The raw jwt is returned only when decoding throws UnsupportedEncodingException.
        return jwt;
    }

    /**
     * Decodes a Base64URL encoded string.
     *
     * @param base64String The Base64URL encoded string.
     * @return The decoded string.
     * @throws UnsupportedEncodingException If the encoding is unsupported.
     */
    private static String decodeBase64Part(String base64String) throws UnsupportedEncodingException {
        // URL_SAFE decodes the '-' and '_' alphabet that JWT parts use.
        byte[] decodedBytes = Base64.decode(base64String, Base64.URL_SAFE);
        return new String(decodedBytes, StandardCharsets.UTF_8);
    }
}
