/* Stand-in for the protobuf-java 2.5 runtime part of MapR's generated protobuf classes (hand-written, see
 * DESIGN.md): the shared base of the messages in Dbserver, Dbfilters, Common, Marlincommon and Marlinserver.
 * A message keeps its field values by field number and is encoded/decoded here generically in the protobuf
 * wire format (varint scalars and enums, fixed32 float, length-delimited strings/bytes/messages, repeated
 * fields as lists; packed repeated scalars are accepted on decode). Unknown fields are skipped on decode. */
package com.galvitor.fs.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.IntFunction;
import java.util.function.Supplier;

abstract class ProtoMessage<M extends ProtoMessage<M>> {

  /** Number of a protobuf enum value (implemented by the proto enums). */
  interface Num { int getNumber(); }

  static <E extends Num> E byNumber(E[] values, int n) {
    for (E e : values) if (e.getNumber() == n) return e;
    return null;
  }

  enum T { I32, I64, U32, U64, BOOL, FLOAT, ENUM, STR, BYTES, MSG }

  /** One field of a message: number, type, repeated, default (messages: default instance supplier). */
  static final class Field {
    final int n; final T t; final boolean rep; final Object dflt;
    final Supplier<? extends ProtoMessage<?>> msg; final IntFunction<? extends Num> en;
    Field(int n, T t, boolean rep, Object dflt, Supplier<? extends ProtoMessage<?>> msg, IntFunction<? extends Num> en) {
      this.n = n; this.t = t; this.rep = rep; this.dflt = dflt; this.msg = msg; this.en = en;
    }
  }

  static Field opt(int n, T t, Object dflt) { return new Field(n, t, false, dflt, null, null); }
  static Field rep(int n, T t) { return new Field(n, t, true, null, null, null); }
  static Field en(int n, Num dflt, IntFunction<? extends Num> valueOf) { return new Field(n, T.ENUM, false, dflt, null, valueOf); }
  static Field msg(int n, Supplier<? extends ProtoMessage<?>> dflt) { return new Field(n, T.MSG, false, null, dflt, null); }
  static Field msgs(int n, Supplier<? extends ProtoMessage<?>> dflt) { return new Field(n, T.MSG, true, null, dflt, null); }

  /** field number -> value (a List for repeated fields); only fields that are set. */
  final TreeMap<Integer, Object> v = new TreeMap<>();

  abstract Field[] fields();
  abstract M create();

  final Field field(int n) {
    for (Field f : fields()) if (f.n == n) return f;
    return null;
  }

  final boolean has(int n) { return v.containsKey(n); }

  @SuppressWarnings("unchecked")
  final <X> X get(int n) {
    Object o = v.get(n);
    if (o != null) return (X) o;
    Field f = field(n);
    return (X) (f.t == T.MSG ? f.msg.get() : f.dflt);
  }

  @SuppressWarnings("unchecked")
  final <X> List<X> list(int n) {
    List<X> l = (List<X>) v.get(n);
    return l == null ? Collections.<X>emptyList() : Collections.unmodifiableList(l);
  }

  final int count(int n) { return list(n).size(); }

  // ---- encoding

  public void writeTo(CodedOutputStream out) throws IOException {
    for (Map.Entry<Integer, Object> e : v.entrySet()) {
      Field f = field(e.getKey());
      if (f.rep) for (Object o : (List<?>) e.getValue()) write(out, f, o);
      else write(out, f, e.getValue());
    }
  }

  private static void write(CodedOutputStream out, Field f, Object o) throws IOException {
    switch (f.t) {
      case I32: out.writeInt32(f.n, (Integer) o); break;
      case I64: out.writeInt64(f.n, (Long) o); break;
      case U32: out.writeUInt32(f.n, (Integer) o); break;
      case U64: out.writeUInt64(f.n, (Long) o); break;
      case BOOL: out.writeBool(f.n, (Boolean) o); break;
      case FLOAT: out.writeFloat(f.n, (Float) o); break;
      case ENUM: out.writeEnum(f.n, ((Num) o).getNumber()); break;
      case STR: out.writeString(f.n, (String) o); break;
      case BYTES: out.writeBytes(f.n, (ByteString) o); break;
      case MSG: out.writeBytes(f.n, ((ProtoMessage<?>) o).toByteString()); break;
    }
  }

  public void writeTo(OutputStream os) throws IOException {
    CodedOutputStream out = CodedOutputStream.newInstance(os);
    writeTo(out);
    out.flush();
  }

  public byte[] toByteArray() {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    try {
      writeTo(bos);
    } catch (IOException e) {
      throw new RuntimeException("Serializing to a byte array threw an IOException (should never happen).", e);
    }
    return bos.toByteArray();
  }

  public ByteString toByteString() { return ByteString.copyFrom(toByteArray()); }

  public int getSerializedSize() { return toByteArray().length; }

  /**
   * Always true in this stub, unlike protobuf, whose messages return false while a required field
   * is unset.
   */
  public boolean isInitialized() { return true; }

  // ---- decoding

  final M parse(byte[] b) throws InvalidProtocolBufferException {
    M m = create();
    m.merge(b);
    return m;
  }

  final M parse(ByteString b) throws InvalidProtocolBufferException { return parse(b.toByteArray()); }

  final void merge(byte[] b) throws InvalidProtocolBufferException {
    try {
      CodedInputStream in = CodedInputStream.newInstance(b);
      for (int tag; (tag = in.readTag()) != 0; ) {
        Field f = field(tag >>> 3);
        int wt = tag & 7;
        if (f == null) {
          // The skipped field is not stored anywhere, so parsing and re-encoding loses it, unlike
          // protobuf, which keeps unknown fields and writes them back out.
          in.skipField(tag);
        } else if (f.rep && wt == 2 && f.t != T.STR && f.t != T.BYTES && f.t != T.MSG) { // packed
          int limit = in.pushLimit(in.readRawVarint32());
          while (in.getBytesUntilLimit() > 0) put(f, read(in, f));
          in.popLimit(limit);
        } else if (wt != wireType(f.t)) {
          in.skipField(tag);
        } else {
          put(f, read(in, f));
        }
      }
    } catch (InvalidProtocolBufferException e) {
      throw e;
    } catch (IOException | RuntimeException e) {
      throw new InvalidProtocolBufferException("cannot parse " + getClass().getSimpleName() + ": " + e);
    }
  }

  private static int wireType(T t) {
    switch (t) {
      case FLOAT: return 5;
      case STR: case BYTES: case MSG: return 2;
      default: return 0;
    }
  }

  private static Object read(CodedInputStream in, Field f) throws IOException {
    switch (f.t) {
      case I32: return in.readInt32();
      case I64: return in.readInt64();
      case U32: return in.readUInt32();
      case U64: return in.readUInt64();
      case BOOL: return in.readBool();
      case FLOAT: return in.readFloat();
      case ENUM: return f.en.apply(in.readEnum()); // unknown number: null, dropped
      case STR: return in.readString();
      case BYTES: return in.readBytes();
      default: return f.msg.get().parse(in.readBytes().toByteArray());
    }
  }

  /**
   * A singular message field that appears twice in the input replaces the earlier value here,
   * while protobuf merges the second occurrence into the first.
   */
  @SuppressWarnings("unchecked")
  final void put(Field f, Object o) {
    if (o == null) return;
    if (f.rep) ((List<Object>) v.computeIfAbsent(f.n, k -> new ArrayList<>())).add(o);
    else v.put(f.n, o);
  }

  // ---- value semantics

  @Override public boolean equals(Object o) {
    return o == this || (o != null && o.getClass() == getClass() && ((ProtoMessage<?>) o).v.equals(v));
  }

  @Override public int hashCode() { return getClass().getName().hashCode() * 31 + v.hashCode(); }

  @Override public String toString() { return getClass().getSimpleName() + v; }

  /** Builder base: set/clear/add on a message under construction; build() hands out a copy. */
  @SuppressWarnings("unchecked")
  abstract static class Builder<M extends ProtoMessage<M>, B extends Builder<M, B>> {
    final M m;
    Builder(M m) { this.m = m; }

    final B set(int n, Object o) {
      if (o == null) throw new NullPointerException();
      m.v.put(n, o);
      return (B) this;
    }

    final B clear(int n) { m.v.remove(n); return (B) this; }

    final B add(int n, Object o) {
      if (o == null) throw new NullPointerException();
      m.put(m.field(n), o);
      return (B) this;
    }

    final B addAll(int n, Iterable<?> it) {
      for (Object o : it) add(n, o);
      return (B) this;
    }

    public final B clear() { m.v.clear(); return (B) this; }

    /** Fields set in other replace ours (repeated ones are appended). */
    public final B mergeFrom(M other) { copy(other, m); return (B) this; }

    public final B mergeFrom(byte[] b) throws InvalidProtocolBufferException { m.merge(b); return (B) this; }

    public final B mergeFrom(ByteString b) throws InvalidProtocolBufferException { return mergeFrom(b.toByteArray()); }

    /**
     * Never throws for unset required fields, unlike protobuf's build(), which throws
     * UninitializedMessageException in that case.
     */
    public final M build() {
      M r = m.create();
      copy(m, r);
      return r;
    }

    public final M buildPartial() { return build(); }

    public final boolean isInitialized() { return true; }
  }

  /**
   * A singular message field set in from replaces the one in to as a whole, unlike protobuf's
   * mergeFrom, which merges the two messages field by field.
   */
  static void copy(ProtoMessage<?> from, ProtoMessage<?> to) {
    for (Map.Entry<Integer, Object> e : from.v.entrySet()) {
      if (e.getValue() instanceof List) for (Object o : (List<?>) e.getValue()) to.put(to.field(e.getKey()), o);
      else to.v.put(e.getKey(), e.getValue());
    }
  }
}
