/* Stand-in for the Amazon IAP SDK (see PurchasingService): the data of one product. */
package com.amazon.device.iap.model;

public final class Product {
}
