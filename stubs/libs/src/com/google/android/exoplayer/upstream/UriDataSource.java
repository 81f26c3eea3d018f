// Stands in for ExoPlayer v1's UriDataSource.
package com.google.android.exoplayer.upstream;

public interface UriDataSource extends DataSource {

    String getUri();
}
