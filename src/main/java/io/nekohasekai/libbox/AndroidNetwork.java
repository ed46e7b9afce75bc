/*
 * Declares two callbacks: one takes an int descriptor, the other resolves a domain to strings.
 */
package io.nekohasekai.libbox;

public interface AndroidNetwork {
  void protect(int fd) throws Exception;

  StringIterator resolve(String domain) throws Exception;
}
