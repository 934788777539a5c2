// Stand-in for the SMS Retriever client of Google Play services: no SMS reaches this device, so
// starting the retriever succeeds and nothing is ever retrieved.
package com.google.android.gms.auth.api.phone;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SmsRetrieverClient {
    SmsRetrieverClient() {
    }

    public Task<Void> startSmsRetriever() {
        return Tasks.forResult(null);
    }
}
