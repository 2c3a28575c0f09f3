/*
 * Preferences-wizard screen that adds nothing of its own; all behavior comes from BasePrefsWizard.
 */
package com.selnevex.ui.account;

import com.selnevex.wizards.BasePrefsWizard;

public class AccountEdit extends BasePrefsWizard {
}
