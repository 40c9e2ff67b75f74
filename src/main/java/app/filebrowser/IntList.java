/*
 * Ints in array's first count slots; callers grow array themselves.
 */
package app.filebrowser;

public final class IntList
{
        int[] array = new int[32];

        int count = 0;
}
