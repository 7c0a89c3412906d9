package common;

/**
 * Integer value bounded by getMin and getMax.
 */
public interface Ranged {
   int getValue();

   int getMax();

   int getMin();

   void setValue(int value);
}
