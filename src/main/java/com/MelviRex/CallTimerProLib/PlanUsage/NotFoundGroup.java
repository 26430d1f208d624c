/*
 * Fallback group built with no database or context and id -1; containsNumber logs each number and
 * accepts all of them.
 */
package com.MelviRex.CallTimerProLib.PlanUsage;

import com.MelviRex.CallTimerProLib.Utils.CallUtils;

public class NotFoundGroup extends NumberGroup {

	public NotFoundGroup() {
		super(null, null, -1L, "NoFoundGroup", -1, -1L, false, 0, false, 1, 0, false, 1);
	}

	@Override
	public boolean containsNumber(String phoneNumber) {
		CallUtils.log("NotFoundGroup: phoneNumber = " + phoneNumber + " no pertenece a ningún grupo");
		return true;
	}

}
