package com.obbera.dsi.ddf;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Joins the web layer to the chat SDK in com.mitanix.dimelosdk.
 */
@CapacitorPlugin(name = "OMitanix")
public class OMitanix extends Plugin {
}
