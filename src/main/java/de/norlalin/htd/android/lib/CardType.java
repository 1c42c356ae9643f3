package de.norlalin.htd.android.lib;

/***
 * card types
 *
 *  This enum is used to validate and format the credit card numeric entry,
 *  since different type of cards supports different sized numbers.
 *
 *  This enum should be extended if support for more cards in needed
 */
public enum CardType {
  /**
   * The digit counts set the length limits used in CardNumberFormatter.
   */
  AMERICAN_EXPRESS /*15 digits*/, OTHERS /*16 digits*/

}
