package ch.fendenix.tax.common.presentation.common.util;

import ch.fendenix.tax.common.transfer.dto.ModelItemDTO;
import ch.fendenix.tax.common.transfer.failure.InvalidAuthenticationException;
import ch.fendenix.tax.common.transfer.failure.TaxFileCorruptedException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * A tax file: the data model of a declaration on disk.
 * <p>
 * Format: the magic {@code TAXME1}, a flag byte (0 plain, 1 encrypted), then the gzip of the Java
 * serialized {@code HashMap<String, ModelItemDTO>}. When encrypted, the flag is followed by a
 * salt (16 bytes) and an IV (12 bytes), and the gzip data is encrypted with AES-256-GCM under a
 * key derived from the password by PBKDF2 (HMAC-SHA256). A null or empty password means no
 * encryption.
 */
public class TaxFile {

	/**
	 * Every file starts with these bytes. Changing them makes all existing tax files fail as "Not
	 * a tax file".
	 */
	private static final byte[] MAGIC = "TAXME1".getBytes(StandardCharsets.US_ASCII);
	private static final int FLAG_PLAIN = 0;
	private static final int FLAG_ENCRYPTED = 1;
	/**
	 * Salt and IV are fixed-size fields written right after the flag. Reader and writer must agree
	 * on these lengths and this order.
	 */
	private static final int SALT_LENGTH = 16;
	private static final int IV_LENGTH = 12;
	/**
	 * Full 128-bit GCM tag, which the cipher appends to the ciphertext and checks before returning
	 * any plaintext.
	 */
	private static final int TAG_BITS = 128;
	private static final int KEY_BITS = 256;
	/**
	 * The iteration count and key size are not stored in the file. Changing either makes earlier
	 * encrypted files report a wrong password.
	 */
	private static final int ITERATIONS = 65536;

	private final File file;
	private @Nullable String password;

	/**
	 * @param file the file on disk
	 * @param password the password, null or empty for none
	 */
	public TaxFile(File file, @Nullable String password) {
		this.file = file;
		this.password = password;
	}

	public File getFile() {
		return file;
	}

	/**
	 * @param password the password used by later reads and saves, null or empty for none
	 */
	public void setPassword(@Nullable String password) {
		this.password = password;
	}

	/**
	 * @return the data model stored in the file (a mutable map)
	 * @throws InvalidAuthenticationException if the file is encrypted and the password is missing or wrong
	 * @throws TaxFileCorruptedException if the file is no tax file or cannot be decoded
	 * @throws IOException if the file cannot be read
	 */
	public Map<String, ModelItemDTO> readModel() throws InvalidAuthenticationException, IOException {
		// The static readModel closes the stream, also when it throws.
		return readModel(new FileInputStream(file), password);
	}

	/**
	 * Reads a tax file from a stream and closes the stream.
	 *
	 * @param in the tax file data
	 * @param password the password, null or empty for none
	 * @return the data model (a mutable map)
	 * @throws InvalidAuthenticationException if the data is encrypted and the password is missing or wrong
	 * @throws TaxFileCorruptedException if the data is no tax file or cannot be decoded
	 * @throws IOException if the stream cannot be read
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, ModelItemDTO> readModel(InputStream in, @Nullable String password)
			throws InvalidAuthenticationException, IOException {
		// Closing this wrapper also closes the caller's stream on every path below.
		try (DataInputStream data = new DataInputStream(new BufferedInputStream(in))) {
			byte[] magic = new byte[MAGIC.length];
			int flag;
			try {
				data.readFully(magic);
				// read() returns -1 at end of data, which fails the flag check below instead of
				// throwing.
				flag = data.read();
			} catch (IOException e) {
				// readFully throws EOFException when the data is shorter than the magic.
				throw new TaxFileCorruptedException("Not a tax file", e);
			}
			if (!Arrays.equals(magic, MAGIC) || (flag != FLAG_PLAIN && flag != FLAG_ENCRYPTED)) {
				throw new TaxFileCorruptedException("Not a tax file");
			}
			InputStream payload = data;
			if (flag == FLAG_ENCRYPTED) {
				// Checked before the salt and IV are read, so a protected file opened without a
				// password reports authentication, not corruption.
				if (password == null || password.isEmpty()) {
					throw new InvalidAuthenticationException("Tax file is protected by a password");
				}
				byte[] salt = new byte[SALT_LENGTH];
				byte[] iv = new byte[IV_LENGTH];
				byte[] encrypted;
				try {
					data.readFully(salt);
					data.readFully(iv);
					// The rest of the data is the ciphertext with the tag at its end. GCM releases
					// nothing before the tag is checked, so it is decrypted in one piece.
					encrypted = data.readAllBytes();
				} catch (IOException e) {
					throw new TaxFileCorruptedException("Truncated tax file", e);
				}
				try {
					payload = new ByteArrayInputStream(cipher(Cipher.DECRYPT_MODE, password, salt, iv).doFinal(encrypted));
				} catch (AEADBadTagException e) {
					throw new InvalidAuthenticationException("Wrong password");
				} catch (GeneralSecurityException e) {
					throw new TaxFileCorruptedException("Cannot decrypt tax file", e);
				}
			}
			// Gzip lies inside the encryption, so it is only decoded after decryption.
			try (ObjectInputStream ois = new ObjectInputStream(new GZIPInputStream(payload))) {
				Object model = ois.readObject();
				// Only the map type is checked. The key and value types are taken on trust by the
				// unchecked cast.
				if (!(model instanceof HashMap)) {
					throw new TaxFileCorruptedException("Tax file holds no data model");
				}
				return (HashMap<String, ModelItemDTO>) model;
			} catch (TaxFileCorruptedException e) {
				// Passes the "holds no data model" failure on with its own message rather than the
				// generic one below.
				throw e;
			} catch (IOException | ClassNotFoundException | ClassCastException e) {
				throw new TaxFileCorruptedException("Cannot decode tax file", e);
			}
		}
	}

	/**
	 * Writes the data model to a temporary file beside the tax file and then renames it, so a
	 * failure leaves the previous file as it was.
	 *
	 * @param dataModel the data model
	 * @throws IOException if the file cannot be written
	 */
	public void saveModel(Map<String, ModelItemDTO> dataModel) throws IOException {
		// getAbsoluteFile first, because a bare file name has no parent. The temp file must lie in
		// the same directory so the move can replace the file in place.
		File dir = file.getAbsoluteFile().getParentFile();
		// The file name is the prefix, and createTempFile rejects prefixes shorter than three
		// characters.
		File temp = File.createTempFile(file.getName(), ".tmp", dir);
		try {
			try (OutputStream out = new BufferedOutputStream(new FileOutputStream(temp))) {
				write(out, dataModel, password);
			}
			try {
				// An atomic move leaves readers either the old or the new file. Where the file
				// system cannot do that, a plain replace follows.
				Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING,
						StandardCopyOption.ATOMIC_MOVE);
			} catch (AtomicMoveNotSupportedException e) {
				Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		} finally {
			// After a successful move the temp path no longer exists, so this only removes what a
			// failed write or move left behind.
			Files.deleteIfExists(temp.toPath());
		}
	}

	private static void write(OutputStream out, Map<String, ModelItemDTO> dataModel, @Nullable String password)
			throws IOException {
		// The whole model is serialized and gzipped in memory first, so a serialization failure
		// happens before the output gets any bytes.
		ByteArrayOutputStream gzipped = new ByteArrayOutputStream();
		try (ObjectOutputStream oos = new ObjectOutputStream(new GZIPOutputStream(gzipped))) {
			// Copied into a HashMap because readModel accepts nothing else back, whatever map type
			// the caller passes.
			oos.writeObject(new HashMap<String, ModelItemDTO>(dataModel));
		}
		out.write(MAGIC);
		// An empty password counts as none, the same test the reader uses.
		if (password == null || password.isEmpty()) {
			out.write(FLAG_PLAIN);
			gzipped.writeTo(out);
			return;
		}
		// A fresh salt and IV on every save, since GCM must never reuse an IV under the same key.
		SecureRandom random = new SecureRandom();
		byte[] salt = new byte[SALT_LENGTH];
		byte[] iv = new byte[IV_LENGTH];
		random.nextBytes(salt);
		random.nextBytes(iv);
		// Written in the order readModel reads them: flag, salt, IV, then the ciphertext with its
		// tag.
		out.write(FLAG_ENCRYPTED);
		out.write(salt);
		out.write(iv);
		try {
			out.write(cipher(Cipher.ENCRYPT_MODE, password, salt, iv).doFinal(gzipped.toByteArray()));
		} catch (GeneralSecurityException e) {
			throw new IOException("Cannot encrypt tax file", e);
		}
	}

	private static Cipher cipher(int mode, String password, byte[] salt, byte[] iv) throws GeneralSecurityException {
		// The key depends on the password, the salt, ITERATIONS and KEY_BITS. All of them must
		// match between save and read.
		PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, KEY_BITS);
		byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, iv));
		return cipher;
	}
}
