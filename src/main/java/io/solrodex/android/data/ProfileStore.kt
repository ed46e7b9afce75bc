/*
 * Keeps a profile snapshot, a subscription policy and an installation UUID in the app's no-backup
 * directory, sealing the snapshot and policy with AES-GCM under an Android Keystore key. Public
 * reads and writes hold a lock shared with SubscriptionDevicePolicy, and the JVM monitor is
 * reentrant, so selectMode, setConnections, clear and mutate can load and save inside one hold.
 * Sealed files hold the MAGIC header, a 12-byte nonce, then ciphertext with a 16-byte tag.
 * Snapshots bind MAGIC and policies bind POLICY_AAD as associated data, so one file type cannot
 * decrypt as the other. Read, decode and key failures surface as ProfileException asking for
 * re-import.
 */
package io.solrodex.android.data

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream
import java.security.KeyStore
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONException
import org.json.JSONObject

class ProfileStore(context: Context) : ProfileStorage {
  private val appContext = context.applicationContext
  private val directory = File(appContext.noBackupFilesDir, "solrodex-profile")
  private val snapshotFile = AtomicFile(File(directory, "snapshot.aesgcm"))
  private val policyFile = AtomicFile(File(directory, "subscription-policy.aesgcm"))
  private val deviceFile = AtomicFile(File(directory, "installation-id"))
  private val keyAlias = "${appContext.packageName}.profile.aesgcm.v1"

  /**
   * Each access calls SubscriptionDevicePolicy.shared with this directory's path and a factory
   * that wires the policy to this store's device id and sealed policy file.
   */
  override val subscriptionPolicy: SubscriptionDevicePolicy
    get() = SubscriptionDevicePolicy.shared(directory.absolutePath) {
      SubscriptionDevicePolicy(
        ::deviceId,
        ::readPolicy,
        ::writePolicy
      )
    }

  /**
   * Reads at most 128 bytes and trims them. A missing file creates a random UUID and writes it
   * durably. Any other failure, including a value not in 8-4-4-4-hex form, becomes storageError.
   */
  override val deviceId: String get() = synchronized(LOCK) {
    ensureDirectory()
    try {
      val value = deviceFile.openRead().use { stream ->
        ConfigurationParser.decodeUtf8(stream.readLimited(128)).trim()
      }
      require(UUID_PATTERN.matches(value)); UUID.fromString(value); value
    } catch (_: FileNotFoundException) {
      UUID.randomUUID().toString().also { atomicWrite(deviceFile, it.toByteArray(Charsets.UTF_8)) }
    } catch (_: Exception) {
      storageError()
    }
  }

  override fun load(): Snapshot = synchronized(LOCK) {
    ensureDirectory()
    val sealed = try {
      // The extra 64 bytes cover the 5-byte header, 12-byte nonce and 16-byte tag (33 bytes)
      // around a snapshot of at most MAX_SNAPSHOT_BYTES.
      snapshotFile.openRead().use { it.readLimited(MAX_SNAPSHOT_BYTES + 64) }
    } catch (_: FileNotFoundException) {
      // A missing file means nothing was saved yet, so an empty Snapshot is returned rather than
      // an error.
      return@synchronized Snapshot()
    } catch (_: Exception) {
      storageError()
    }
    var plain: ByteArray? = null
    try {
      // The smallest valid file is 33 bytes: header, nonce and tag around an empty ciphertext.
      require(sealed.size >= MAGIC.size + IV_BYTES + 16)
      require(sealed.copyOfRange(0, MAGIC.size).contentEquals(MAGIC))
      val nonce = sealed.copyOfRange(MAGIC.size, MAGIC.size + IV_BYTES)
      val cipher = Cipher.getInstance("AES/GCM/NoPadding")
      // create = false makes a missing key fail; a freshly generated key could never open the
      // existing file.
      cipher.init(Cipher.DECRYPT_MODE, key(create = false), GCMParameterSpec(128, nonce))
      cipher.updateAAD(MAGIC)
      // doFinal checks the tag over MAGIC and the ciphertext, so one altered byte throws and is
      // reported as storageError.
      plain = cipher.doFinal(sealed, MAGIC.size + IV_BYTES, sealed.size - MAGIC.size - IV_BYTES)
      sanitizeSnapshot(SnapshotCodec.decode(ConfigurationParser.decodeUtf8(plain), deviceId))
    } catch (_: Exception) {
      storageError()
    } finally {
      // Both buffers are zeroed whether decryption succeeded or failed.
      plain?.fill(0)
      sealed.fill(0)
    }
  }

  override fun save(snapshot: Snapshot) = synchronized(LOCK) {
    ensureDirectory()
    // The snapshot is sanitized before encoding, so stored data passes the same filter load
    // applies.
    val plain = SnapshotCodec.encode(sanitizeSnapshot(snapshot), deviceId).toByteArray(Charsets.UTF_8)
    try {
      // Keeps the sealed file within load's read limit: plaintext plus 33 bytes of framing stays
      // under MAX_SNAPSHOT_BYTES + 64.
      require(plain.size <= MAX_SNAPSHOT_BYTES)
      val cipher = Cipher.getInstance("AES/GCM/NoPadding")
      // No IV is passed; the Keystore key requires randomized encryption, so each save gets a
      // fresh nonce, read back from cipher.iv.
      cipher.init(Cipher.ENCRYPT_MODE, key(create = true))
      cipher.updateAAD(MAGIC)
      require(cipher.iv.size == IV_BYTES)
      val sealed = cipher.doFinal(plain)
      // The write replaces the file atomically, so a failure leaves the previous snapshot
      // readable, as the error message says.
      atomicWrite(snapshotFile, MAGIC + cipher.iv + sealed)
    } catch (_: Exception) {
      throw ProfileException("Не удалось сохранить конфигурации. Предыдущий снимок сохранён.")
    } finally {
      plain.fill(0)
    }
  }

  fun selectedMode(): SelectedMode? = load().selectedMode

  @Throws(ProfileException::class)
  fun selectMode(mode: SelectedMode) = synchronized(LOCK) {
    val snapshot = load()
    if (!snapshot.hasMode(mode)) throw ProfileException("Импортируйте конфигурацию выбранного режима.")
    save(
      snapshot.copy(
        selectedMode = mode,
        selectionInitialized = true,
        selectedModeTitle = snapshot.modeTitle(mode)
      )
    )
  }

  @Throws(JSONException::class)
  fun connections(): Int = load().turn?.let {
    JSONObject(it).getJSONObject("proxy").getInt("num_conns")
  } ?: 30

  @Throws(ProfileException::class, JSONException::class)
  fun setConnections(count: Int) = synchronized(LOCK) {
    // For example, 0 and 51 are rejected, while 1 and 50 are accepted.
    if (count !in 1..50) throw ProfileException("Число TURN-соединений должно быть от 1 до 50.")
    val snapshot = load()
    val turn = snapshot.turn ?: throw ProfileException("Сначала импортируйте конфигурацию VK TURN.")
    val mutable = JSONObject(turn)
    mutable.getJSONObject("proxy").put("num_conns", count)
    save(snapshot.copy(turn = mutable.toString()))
  }

  override fun clear() = synchronized(LOCK) {
    // Writes a sealed empty snapshot instead of deleting the file, then resets the policy's
    // refresh attempts.
    save(Snapshot())
    subscriptionPolicy.clearRefreshAttempts()
  }

  override fun mutate(
    recoverCorruptSnapshot: Boolean,
    transform: (Snapshot) -> Snapshot
  ): Snapshot = synchronized(LOCK) {
    // With recoverCorruptSnapshot set, an unreadable snapshot is replaced by an empty one before
    // transform runs; otherwise the load error propagates.
    val base = try {
      load()
    } catch (error: ProfileException) {
      if (!recoverCorruptSnapshot) throw error
      Snapshot()
    }
    // The returned snapshot is the sanitized, normalized value that was saved.
    normalized(sanitizeSnapshot(transform(base))).also(::save)
  }

  private fun normalized(snapshot: Snapshot): Snapshot = SnapshotCodec.normalize(snapshot, deviceId)

  /**
   * Same framing and checks as load, but with POLICY_AAD. A missing file yields null, and the
   * decrypted JSON text is returned unparsed.
   */
  private fun readPolicy(): String? = synchronized(LOCK) {
    ensureDirectory()
    // The extra 64 bytes cover the header and tag around a policy of at most MAX_POLICY_BYTES.
    val sealed = try { policyFile.openRead().use { it.readLimited(SubscriptionDevicePolicy.MAX_POLICY_BYTES + 64) } }
    catch (_: FileNotFoundException) { return@synchronized null }
    catch (_: Exception) { storageError() }
    var plain: ByteArray? = null
    try {
      require(sealed.size >= MAGIC.size + IV_BYTES + 16)
      require(sealed.copyOfRange(0, MAGIC.size).contentEquals(MAGIC))
      val nonce = sealed.copyOfRange(MAGIC.size, MAGIC.size + IV_BYTES)
      val cipher = Cipher.getInstance("AES/GCM/NoPadding")
      cipher.init(Cipher.DECRYPT_MODE, key(create = false), GCMParameterSpec(128, nonce))
      cipher.updateAAD(POLICY_AAD)
      plain = cipher.doFinal(sealed, MAGIC.size + IV_BYTES, sealed.size - MAGIC.size - IV_BYTES)
      ConfigurationParser.decodeUtf8(plain)
    } catch (_: Exception) { storageError() } finally { plain?.fill(0); sealed.fill(0) }
  }

  /**
   * Seals the policy JSON with a fresh Keystore nonce and POLICY_AAD, replaces the file
   * atomically, and zeroes the plaintext afterwards.
   */
  private fun writePolicy(json: String) = synchronized(LOCK) {
    ensureDirectory()
    val plain = json.toByteArray(Charsets.UTF_8)
    try {
      val cipher = Cipher.getInstance("AES/GCM/NoPadding")
      cipher.init(Cipher.ENCRYPT_MODE, key(create = true))
      cipher.updateAAD(POLICY_AAD)
      require(cipher.iv.size == IV_BYTES)
      atomicWrite(policyFile, MAGIC + cipher.iv + cipher.doFinal(plain))
    } catch (_: Exception) { storageError() } finally { plain.fill(0) }
  }

  /**
   * Returns the stored key under keyAlias, or on create generates a 256-bit AES-GCM key that needs
   * no user authentication.
   */
  private fun key(create: Boolean): SecretKey {
    val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
    (store.getKey(keyAlias, null) as? SecretKey)?.let { return it }
    if (!create) storageError()
    val spec = KeyGenParameterSpec.Builder(keyAlias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
      .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
      .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
      .setKeySize(256)
      .setRandomizedEncryptionRequired(true)
      .setUserAuthenticationRequired(false)
      .build()
    return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
      .apply { init(spec) }
      .generateKey()
  }

  private fun ensureDirectory() {
    if (!directory.isDirectory && !directory.mkdirs()) storageError()
  }

  /**
   * A missing field is an error, a JSON null gives null, and any non-string value is an error.
   */
  private fun JSONObject.nullableString(name: String): String? = when {
    !has(name) -> storageError()
    isNull(name) -> null
    else -> opt(name) as? String ?: storageError()
  }

  /**
   * Flushing and fsync before finishWrite put the bytes on disk before the file is swapped in. On
   * error, failWrite discards the temporary file and the error is rethrown.
   */
  private fun atomicWrite(file: AtomicFile, data: ByteArray) {
    val output = file.startWrite()
    try {
      output.write(data)
      output.flush()
      output.fd.sync()
      file.finishWrite(output)
    } catch (error: Exception) {
      file.failWrite(output)
      throw error
    }
  }

  private fun InputStream.readLimited(maxBytes: Int): ByteArray {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
    while (true) {
      val count = read(buffer)
      if (count < 0) return output.toByteArray()
      // Comparing against maxBytes - count avoids overflowing the sum. With maxBytes 128, 100
      // bytes stored and 40 read, 100 > 88 fails, while reaching exactly maxBytes is allowed.
      if (output.size() > maxBytes - count) storageError()
      output.write(buffer, 0, count)
    }
  }

  private fun storageError(): Nothing =
    throw ProfileException("Сохранённые настройки недоступны или повреждены. Требуется повторный импорт.")

  private companion object {
    const val IV_BYTES = 12
    const val MAX_SNAPSHOT_BYTES = SnapshotCodec.MAX_BYTES
    // This is the same lock object SubscriptionDevicePolicy uses, so policy code and this store
    // never interleave file access.
    val LOCK = SubscriptionDevicePolicy.LOCK
    val POLICY_AAD = "WLSP-policy-v1".toByteArray(Charsets.US_ASCII)
    val MAGIC = "WLSP1".toByteArray(Charsets.US_ASCII)
    val UUID_PATTERN = Regex("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}")
  }
}
