// Stand-in for the suite base module's salary encryption service: AES-GCM under a key made from the given secrets, Base64 text out.
package kd.swc.hsbp.business.encrypt;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/** The key is the SHA-256 of the secrets joined; the service's own secret is its secret key id. Null when encryption fails. */
public class MultiEncryptNewService {
    private static final Log log = LogFactory.getLog(MultiEncryptNewService.class);
    private static final SecureRandom RANDOM = new SecureRandom();

    private Long encryptId;
    private Long secretKeyId;

    public Long getEncryptId() {
        return encryptId;
    }

    public void setEncryptId(Long encryptId) {
        this.encryptId = encryptId;
    }

    public Long getSecretKeyId() {
        return secretKeyId;
    }

    public void setSecretKeyId(Long secretKeyId) {
        this.secretKeyId = secretKeyId;
    }

    /** Encrypts with the service's own secret. */
    public String encode(String content) {
        return encode(List.of(String.valueOf(secretKeyId)), content);
    }

    /** Encrypts with a key made from the secrets in their order: 12 bytes of IV, then the cipher text. */
    public String encode(List<String> secretKeys, String content) {
        try {
            byte[] key = MessageDigest.getInstance("SHA-256")
                    .digest(String.join("|", secretKeys).getBytes(StandardCharsets.UTF_8));
            byte[] iv = new byte[12];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            byte[] encrypted = cipher.doFinal(content.getBytes(StandardCharsets.UTF_8));
            byte[] out = Arrays.copyOf(iv, iv.length + encrypted.length);
            System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
            return Base64.getEncoder().encodeToString(out);
        } catch (GeneralSecurityException e) {
            log.error(e);
            return null;
        }
    }
}
