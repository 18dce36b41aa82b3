/*
 * Keeps every UUID constant and getter of SmartPenProfile and changes only the connection mode,
 * from OTO to MTO.
 */
package com.drabeno.library.profile;

import com.drabeno.library.config.BleConfig;

public class SuperManProfile extends SmartPenProfile {


    @Override
    public BleConfig.ConnectionMode setConnectionMode() {
        return BleConfig.ConnectionMode.MTO;
    }

}
