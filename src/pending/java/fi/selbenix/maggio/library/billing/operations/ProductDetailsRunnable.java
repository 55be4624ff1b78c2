/*
 * Runs one of two calls chosen by lambdaId. A lambdaId of 0 passes argument as an ArrayList to
 * productsUpdated on an UpdateProductsResult target. Any other value passes target as a Deferred
 * and argument as a FirebaseTokenUpdateListener to a static method on that listener class. A
 * target or argument of the wrong type throws ClassCastException when run.
 */
package fi.selbenix.maggio.library.billing.operations;

import fi.selbenix.maggio.library.notifications.FirebaseTokenUpdateListener;

import java.util.ArrayList;

import nl.komponents.kovenant.Deferred;

public final class ProductDetailsRunnable implements Runnable {
    public final int lambdaId;
    public final Object target;
    public final Object argument;

    public ProductDetailsRunnable(Object target, Object argument, int lambdaId) {
        this.lambdaId = lambdaId;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (this.lambdaId) {
            case 0:
                ((ProductDetails.UpdateProductsResult) this.target).productsUpdated((ArrayList) this.argument);
                return;
            default:
                FirebaseTokenUpdateListener.$r8$lambda$DNsBBHDX6KL_SpLPE1hBCQyRA3o((Deferred) this.target, (FirebaseTokenUpdateListener) this.argument);
                return;
        }
    }
}
