// Stand-in for Fresco's DataSubscriber: hears how a DataSource's fetch ended.
package com.facebook.datasource;

public interface DataSubscriber<T> {
    void onNewResult(DataSource<T> dataSource);

    void onFailure(DataSource<T> dataSource);
}
