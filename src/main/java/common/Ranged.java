package common;

/**
 * Scroll offset of content getContentHeight tall, seen getViewHeight at a time.
 */
public interface Ranged {
   int getValue();

   int getViewHeight();

   int getContentHeight();

   void scrollBy(int value);
}
