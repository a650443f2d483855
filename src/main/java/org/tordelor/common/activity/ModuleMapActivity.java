package org.tordelor.common.activity;

/**
 * A module screen that holds a map (MapBaseActivity's base).
 */
public abstract class ModuleMapActivity extends ModuleActivity {
}
