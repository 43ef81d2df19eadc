/*
 * Keeps reusable holders of three object references. obtain pops an instance off a static singly
 * linked free list guarded by poolLock, or allocates a new one when the list is empty. recycle
 * clears the references and pushes the instance back, keeping at most 10 pooled.
 */
package jp.co.ralvivia.rd.dispaudio.lib.lpacommunication;

class MessagePool {

  public Object first;
  public Object second;
  public Object third;

  MessagePool next;

  private static MessagePool pool;
  private static int poolSize;
  private static final Object poolLock = new Object();

  private MessagePool() {
  }

  public static MessagePool obtain() {

    MessagePool m;
    synchronized (poolLock) {
      m = pool;
      if (m != null) {
        // Unlinks the head; clearing m.next keeps the returned instance from still pointing into
        // the free list.
        pool = pool.next;
        m.next = null;
        --poolSize;
        return m;
      }
    }
    return new MessagePool();
  }

  public static MessagePool obtain(Object first, Object second, Object third) {
    MessagePool m = obtain();
    m.first = first;
    m.second = second;
    m.third = third;
    return m;
  }

  /**
   * Once the pool already holds 10 instances this one is simply dropped; a caller must not touch
   * an instance after recycling it, since another obtain may hand it out.
   */
  public void recycle() {
    clearFields();

    int n;
    synchronized (poolLock) {
      n = poolSize;
      if (n < 10) {
        next = pool;
        pool = this;
        ++n;
        poolSize = n;
      }
    }
  }

  /**
   * clears data in members
   */
  private void clearFields() {
    this.first = null;
    this.second = null;
    this.third = null;
  }
}
