package unnamed;

public final class QuickSort {

    // QuickSort based methods //

    /**
     * Public method to sort generic array.
     * @param a array that needs to be sorted
     * @param c comparator object
     */
    public static void sort(Object[] a, Comparator2 c) {
        // An empty array has nothing to sort; quickSort would read a[0].
        if (a.length > 0)
            quickSort(a, 0, a.length - 1, c);
    }

    // the Quicksort method called recursively
    private static void quickSort(Object[] a, int low, int high, Comparator2 c) {
        int i = low, j = high;
        Object tmp;

        // Middle element pivot; (low+high)/2 stays in range for any array length.
        Object pivot = a[(low + high) / 2];

        // Hoare-style partition: after the crossing, low..j are at most pivot and i..high at
        // least, then each side recurses.
        while (i <= j) {
            while (c.compare(a[i], pivot) < 0)
                i++;
            while (c.compare(a[j], pivot) > 0)
                j--;
            if (i <= j) {
                tmp = a[i];
                a[i] = a[j];
                a[j] = tmp;
                i++;
                j--;
            }
            if (i > j) {
                if (low < j)
                    quickSort(a, low, j, c);
                if (i < high)
                    quickSort(a, i, high, c);
                break;
            }
        }
    }

}
