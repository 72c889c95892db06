public final class ArrayUtil {

    /**
     * Returns a new array one longer with the element at its end; a null array gives a
     * one-element array.
     */
    public static Equipment[] append(Equipment[] array, Equipment element) {
        // Always builds a new array and copies, so each append costs the full length and the input
        // array keeps its size.
        Equipment[] result;
        if (array == null) {
            result = new Equipment[1];
        } else {
            result = new Equipment[array.length + 1];
            System.arraycopy(array, 0, result, 0, array.length);
        }
        result[result.length - 1] = element;
        return result;
    }
}
