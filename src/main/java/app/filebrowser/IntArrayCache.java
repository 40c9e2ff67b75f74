package app.filebrowser;

// -----------------------------------------------------------------------------
// Класс управления массивами данных. Использует фиксированное количество
// ячеек, заполняемых по кругу; поиск ведётся по хеш-сумме строки ключа.
// -----------------------------------------------------------------------------
public final class IntArrayCache {
   private int[][] values; // массивы данных
   private int[] hashes; // хеш-суммы ключей
   private int count; // счетчик ячеек данных
   // признак поддержки кеширования:
   public static boolean enabled;

   public IntArrayCache() {
      values = new int[0][0];
      hashes = new int[0];
      count = 0;
   }


   /**
    * Capacity must be set before put, because with the default zero-length arrays put throws
    * ArrayIndexOutOfBoundsException.
    */
   public final void setCapacity(int maxObjects)  {
      values = new int[maxObjects][0];
      hashes = new int[maxObjects];
      count = 0;
   }


   public static int hashKey(String str) {
      int i = str.length() - 1;
      int hash = i;
      // Index 0 is never read, so the first character does not affect the hash. An empty key gives
      // -1.
      while(i > 0) {
         char c = str.charAt(i--);
         hash += c + i * (c + 2);
      }
      return hash;
   }


   public final int[] getByHash(int hash) {
      // Non-positive hashes, including overflowed ones, are never found.
      if ((hash <= 0) | !enabled)
         return null;
      int i = values.length;
      while (i-- > 0)
         if (hashes[i] != 0)
            if (hashes[i] == hash) return values[i];
      return null;
   }


   public final int put(String key, int[] value) {
      // Slots are reused round-robin, overwriting the oldest entry.
      if (count >= values.length) count = 0; // сброс индекса
      values[count] = value;
      hashes[count] = hashKey(key);
      return hashes[count++];
   }
}
