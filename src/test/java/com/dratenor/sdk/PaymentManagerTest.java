/*
 * Robolectric test of PaymentManager.pay for Alipay. A listening activity is built, a Payment
 * pointing at it is paid, and the test waits for the listener's failure callback instead of
 * success.
 */
package com.dratenor.sdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.dratenor.sdk.models.Payment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PaymentManagerTest {

    /** An activity that listens for the payment result, as the pay screens do. */
    public static class ListeningActivity extends Activity implements PaymentManager.PaymentManagerEventListener {
        /**
         * Counted down by either callback, so the first result, success or failure, releases the
         * waiting test.
         */
        final CountDownLatch done = new CountDownLatch(1);
        Payment failed;
        boolean succeeded;

        @Override
        public void onPaymentSuccess(Payment payment, HashMap<String, Object> body) {
            succeeded = true;
            done.countDown();
        }

        @Override
        public void onPaymentFailure(Payment payment) {
            failed = payment;
            done.countDown();
        }
    }

    @Test
    public void alipayRunsTheRealSdkAndReportsUnpaid() throws Exception {
        ListeningActivity activity = Robolectric.buildActivity(ListeningActivity.class).setup().get();
        Payment payment = new Payment();
        payment.setActivity(activity);
        payment.setType(Payment.PaymentProvider.ALIPAY);
        payment.setAmount(600);
        payment.setInstructions("app_id=1&biz_content=%7B%22total_amount%22%3A%226.00%22%7D&sign=x");

        new PaymentManager().pay(payment);

        // await returns false after 60 seconds with no callback, which fails the assertion instead
        // of hanging the run.
        assertTrue(activity.done.await(60, TimeUnit.SECONDS));
        assertFalse(activity.succeeded);
        // assertSame checks identity: the failure must carry the very Payment object that was
        // passed to pay.
        assertSame(payment, activity.failed);
    }
}
