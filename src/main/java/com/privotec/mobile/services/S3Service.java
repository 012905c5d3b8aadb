/*
 * Downloads objects from an S3-compatible bucket into local files and reports each result to
 * ConfigurationService and to native code through S3ServiceWrapperJni. Guice calls internalInit
 * after injection to build the client from the configured keys and endpoint. loadRemoteResource is
 * the entry point: the first call may make a blocking probe request, and each call then either
 * starts a background download through runRequest or reports the resource missing at once.
 * mRequestEnabled is shared state: once a request fails for any reason other than AccessDenied, it
 * stays false and every later load is reported missing without contacting the server.
 */
package com.privotec.mobile.services;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3Object;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.privotec.mobile.core.io.IOUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.cocos2dx.lib.Cocos2dxActivity;

@Singleton
public class S3Service {
	@Inject private ApplicationService applicationService;
	@Inject ConfigurationService configurationService;

    AmazonS3Client s3Client;

    private boolean mRequestEnabled = true;
    private boolean mFirstRequest = true;

    @Inject
    public void internalInit() {
        final String accessKey = configurationService.getAwsAccessKey();
		final String secretKey = configurationService.getAwsSecretKey();
        AWSCredentials credentials = new BasicAWSCredentials(accessKey,
				secretKey);
		s3Client = new AmazonS3Client(credentials);
        String endPoint = configurationService.getS3Endpoint();
        s3Client.setEndpoint(endPoint);
    }

	/**
	 * Adds the listing's common prefixes, meaning the key groups under prefix cut at the next
	 * delimiter, to output; for prefix "a/" and delimiter "/", keys a/x/1 and a/y/2 add a/x/ and
	 * a/y/. Any failure only prints the trace and leaves output unchanged.
	 */
	public void listObjectsInBucket(String prefix, String delimiter, List<String> output) {
		try {
			ListObjectsRequest request = new ListObjectsRequest();
			request.setBucketName(configurationService.getS3BucketName());
			request.setDelimiter(delimiter);
			request.setPrefix(prefix);
			ObjectListing response = s3Client.listObjects(request);
			output.addAll(response.getCommonPrefixes());
		} catch (AmazonServiceException ex) {
			ex.printStackTrace();
		} catch (AmazonClientException ex) {
			ex.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

    /**
     * Returns the object's bytes, or null when requests are disabled, the response is null, or any
     * exception occurs.
     */
    byte[] request(String key) {
        byte[] bs = null;
        if (mRequestEnabled) {
            String bucket = configurationService.getS3BucketName();
            GetObjectRequest request = new GetObjectRequest(bucket, key);
            try {
                if (mRequestEnabled) {
                    S3Object response = s3Client.getObject(request);
                    if (response != null) {
                        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                        IOUtils.copy(response.getObjectContent(), outputStream);
                        bs = outputStream.toByteArray();
                    }
                }
            }
            catch (AmazonServiceException ex) {
                String errorCode = ex.getErrorCode();
                // Access denied does not disable further requests
                if (errorCode == null || !errorCode.equals("AccessDenied")) {
                    stopRequests(ex);
                }
            }
            catch (Exception ex) {
                // Network or stream failures outside a service response also disable all later
                // requests.
                stopRequests(ex);
            }
        }
        return bs;
	}

    /**
     * Prints only the error that first disables requests; nothing here sets mRequestEnabled back
     * to true.
     */
    private void stopRequests(Exception ex) {
        if (mRequestEnabled) {
            mRequestEnabled = false;
            ex.printStackTrace();
        }
    }

    public void loadRemoteResource(final String resource, final String path) {
        // The flag is cleared before the network check, so if there is no network on the first
        // call the probe is never attempted later.
        if (mFirstRequest) {
            mFirstRequest = false;
            if (hasNetwork()) {
                // Synchronous first request; a failure disables further requests
                request(resource);
            }
        }
        // After a successful probe the same key is fetched again by runRequest, because the
        // probe's bytes are discarded.
        if (mRequestEnabled) {
            runRequest(resource, path);
        } else {
            updateFileDoesNotExist(resource);
        }
    }

    /**
     * Runs on a new thread, so the fileLoaded and fileDoesntExist notifications arrive on that
     * thread rather than on the caller's. A null or zero-length response counts as a missing file.
     */
    private void runRequest(final String resource, final String path) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] response = request(resource);
				if (Cocos2dxActivity.LOG_ENABLE) {
					System.out.println("loadRemoteResource: " + resource);
				}
				if (response != null && response.length > 0) {
					File file = new File(path);
					if (!file.getParentFile().exists()) {
						file.getParentFile().mkdirs();
					}
					try {
						FileUtils.writeByteArrayToFile(file, response);
						// Configuration bookkeeping is updated before native code is told the file
						// is ready.
						configurationService.fileLoaded(resource);
                        S3ServiceWrapperJni s3wrapperJni = new S3ServiceWrapperJni();
                        s3wrapperJni.notifyWrapper("fileLoaded",resource);
                    }
					catch (IOException e) {
						e.printStackTrace();
						updateFileDoesNotExist(resource);
					}
				}
				else  {
                    updateFileDoesNotExist(resource);
				}
			}
		}).start();
	}

    /**
     * Reports the miss to both listeners: configuration bookkeeping first, then native code with
     * the event name fileDoesntExist.
     */
    private void updateFileDoesNotExist(String resource) {
        configurationService.fileDoesNotExists(resource);
        S3ServiceWrapperJni s3wrapperJni = new S3ServiceWrapperJni();
        s3wrapperJni.notifyWrapper("fileDoesntExist",resource);
    }

	/**
	 * True whenever an active network entry exists; its connected state is not checked.
	 */
	public boolean hasNetwork() {
		ConnectivityManager connectivityManager = (ConnectivityManager) applicationService.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo  = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null;
	}
}
