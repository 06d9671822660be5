/* Stand-in for the in-app billing sample's Inventory (Google Play billing is not served here): the details and the owned items a query found. */
package com.solderia.rippleeffectmaker.payment;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    final Map<String, SkuDetails> skuMap = new HashMap<>();
    final Map<String, Purchase> purchaseMap = new HashMap<>();
}
