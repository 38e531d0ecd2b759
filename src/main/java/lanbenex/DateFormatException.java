/*
 * Unchecked exception type with an optional message for date format errors.
 */
package lanbenex;

public class DateFormatException extends RuntimeException {
   public DateFormatException() {
      super();
   }

   public DateFormatException(String msg) {
      super(msg);
   }
}
