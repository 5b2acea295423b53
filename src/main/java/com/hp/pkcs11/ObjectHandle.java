package com.hp.pkcs11;

/** Handle of a PKCS #11 token object, together with the session it was found in and its class. */
public class ObjectHandle {
  /** The session the handle belongs to; null for an unbound key. */
  private Session session;

  /** The token object handle; -1 for an unbound key. */
  private int handle;

  /** The CKO_ object class; -1 when unknown. */
  private int clazz;

  /** Constructs a handle; clazz is -1 when the class of the object is not known. */
  protected ObjectHandle(Session session, int handle, int clazz) {
    this.session = session;
    this.handle = handle;
    this.clazz = clazz;
  }

  public Session getSession() {
    return this.session;
  }

  public int getHandle() {
    return this.handle;
  }

  /** This is the CKO_ object class, or -1 when unknown. */
  public int getClazz() {
    return this.clazz;
  }

  /**
   * Takes over session, handle and class of other. Keys created on the token start unbound and
   * are bound this way once the token has created the object.
   */
  protected void set(ObjectHandle other) {
    this.session = other.session;
    this.handle = other.handle;
    this.clazz = other.clazz;
  }

  @Override
  public String toString() {
    return "ObjectHandle("
        + this.session
        + ", handle="
        + this.handle
        + ", class="
        + (-1 == this.clazz ? "unknown" : Attribute.classToString(this.clazz))
        + ")";
  }
}
