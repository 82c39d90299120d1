/*
 * Checks that the user typed the requested number of card digits into three grid fields, then
 * optionally sends a follow-up command. onAttributes dispatches on the action code given at
 * construction, and only code 206 runs the check. The params table names the three fields and the
 * mode, and values holds what was entered.
 */
package unnamed;

import java.util.Hashtable;

public final class CardDigitValidator implements AttributesListener
{
	private int action;

	public CardDigitValidator(int action) {
		this.action = action;
	}

	public final void onAttributes(Hashtable params, Hashtable values) {
		switch(this.action) {
		case 206:
			validateCardDigits(params, values);
			break;
		default:
		}
	}

	private static void validateCardDigits(Hashtable params, Hashtable values) {
		String isNew = (String)params.get("isnew");
		String firstKey = (String)params.get("First Grid");
		String secondKey = (String)params.get("Second Grid");
		String thirdKey = (String)params.get("Third Grid");
		// "isnew" must parse as a byte, so a non-numeric value throws NumberFormatException before
		// any digit is checked.
		String isNewText = String.valueOf(Byte.parseByte(isNew));
		// "isnew" set to 1 asks for two digits per position, otherwise one
		boolean twoDigits = isNewText.equals("1");
		String first = (String)values.get(firstKey);
		String second = (String)values.get(secondKey);
		String third = (String)values.get(thirdKey);
		if(twoDigits) {
			if(first.length() != 2 || second.length() != 2 || third.length() != 2) {
				throw new ServiceException("Please enter two digits for each of the specified positions of your debit card to confirm the transaction.");
			}
		} else if(first.length() != 1 || second.length() != 1 || third.length() != 1) {
			throw new ServiceException("Please enter one digit for each of the specified positions of your debit card to confirm the transaction.");
		}

		// Reached only after all three lengths pass; the command number is parsed from this
		// parameter and the same params table is forwarded with it.
		if(params.containsKey("ActionAfterValidation")) {
			RequestSender.sendCommand(Integer.parseInt((String)params.get("ActionAfterValidation")), params);
		}

	}
}
