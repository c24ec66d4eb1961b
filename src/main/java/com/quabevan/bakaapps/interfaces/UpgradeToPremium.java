/*
 * A single-method callback interface; implementers respond through clickOnUpgradeToPremium.
 */
package com.quabevan.bakaapps.interfaces;

public interface UpgradeToPremium {
    public void clickOnUpgradeToPremium();
}
