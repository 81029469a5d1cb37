// Declares Android's Bundle as parcelable, so that Debian's aidl accepts the billing stand-in's
// interface (IInAppBillingService.aidl), which imports it.
package android.os;

parcelable Bundle;
