/**
 * Holds Actor references in a fixed array as a bounded list of at most 64 entries, whatever the
 * constructor argument is. push returns false when the list is full. clearAll only resets the
 * count, and releaseAll nulls every slot.
 */
public final class ObjectStack {
   // one slot beyond capacity serves as scratch space for swap()
   private final Actor[] slots = new Actor[65];
   private int capacity = 64;
   private int count = 0;

   public ObjectStack(int initialCapacity) {
   }

   public final int count() {
      return this.count;
   }

   public final void clearAll() {
      this.count = 0;
   }

   public final boolean push(Actor item) {
      if (this.count < this.capacity) {
         this.slots[this.count] = item;
         this.count++;
         return true;
      } else {
         return false;
      }
   }

   public final Actor get(int index) {
      return this.slots[index];
   }

   /**
    * Copies only the other list's live entries, and slots past the new count keep their old
    * references.
    */
   public final void copyFrom(ObjectStack other) {
      int i = 0;

      while (i < other.count) {
         this.slots[i] = other.slots[i];
         i++;
      }

      this.count = other.count;
   }

   /**
    * Slot 64 holds the temporary value, so both indexes must lie in 0..64.
    */
   public final void swap(int first, int second) {
      this.slots[this.capacity] = this.slots[first];
      this.slots[first] = this.slots[second];
      this.slots[second] = this.slots[this.capacity];
   }

   public final void releaseAll() {
      int i = 0;

      while (i < this.slots.length) {
         this.slots[i] = null;
         i++;
      }
   }
}
