package ralbenex.vrp.chinhsolver.util;

public class PrintUtils {

    /**
     * Print a table to the console
     * @param arr Object[][] table value
     * @param headers String[] headers
     */
    public static void printTable(Object[][] arr, String[] headers) {
        // Each column is exactly as wide as its header. Example: header "Name" gives "|%4.4s", so
        // "Alexander" prints as "|Alex" and "Al" prints as "|  Al".
        String[] formatStr = new String[headers.length];
        int iTotal = 1; // Add 1 for the first | character
        for (int i=0; i< headers.length; i++) {
            iTotal += 1+headers[i].length(); // Add 1 for the | character
            formatStr[i] = "|%" + headers[i].length() + "."+ headers[i].length() + "s";
        }
        // Zero-padding a 0 to iTotal digits and turning the zeros into dashes draws a rule as wide
        // as the table. Example: headers "Id","Name" give 1+3+5 = 9 dashes.
        System.out.println(String.format("%0"+iTotal+"d", 0).replace('0', '-'));
        for (int i=0; i< headers.length; i++) {
            System.out.printf("|%s", headers[i]);
        }
        System.out.println("|");
        System.out.println(String.format("%0"+iTotal+"d", 0).replace('0', '-'));
        for (int row=0; row<arr.length; row++) {
            // The column count is taken from the first row.
            for (int col=0; col<arr[0].length; col++) {
                System.out.printf(formatStr[col], arr[row][col]);
            }
            System.out.printf("|\n");
        }
        System.out.println(String.format("%0"+iTotal+"d", 0).replace('0', '-'));
    }

    
    /**
     * Return a string representation of the Table. Format see printTable
     * @param arr Object[][] table value
     * @param headers String[] headers
     */
    public static String tableToString(Object[][] arr, String[] headers) {
        String sAnswer = "";
        String[] formatStr = new String[headers.length];
        int iTotal = 1; // Add 1 for the first | character
        for (int i=0; i< headers.length; i++) {
            iTotal += 1+headers[i].length(); // Add 1 for the | character
            formatStr[i] = "|%" + headers[i].length() + "."+ headers[i].length() + "s";
        }
        sAnswer += String.format("%0"+iTotal+"d", 0).replace('0', '-') + "\n";
        for (int i=0; i< headers.length; i++) {
            sAnswer += String.format("|%s", headers[i]);
        }
        sAnswer += "|\n";
        sAnswer += String.format("%0"+iTotal+"d", 0).replace('0', '-') + "\n";
        for (int row=0; row<arr.length; row++) {
            // Null rows are skipped here, so they add no line to the text.
            if (arr[row] != null) {
                for (int col=0; col<arr[row].length; col++) {
                    sAnswer += String.format(formatStr[col], arr[row][col]);
                }
                sAnswer += "|\n";
            }
        }
        sAnswer += String.format("%0"+iTotal+"d", 0).replace('0', '-') + "\n";
        return sAnswer;
    }

}
