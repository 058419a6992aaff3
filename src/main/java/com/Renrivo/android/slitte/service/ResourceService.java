/*
 * Keeps a local folder of webview resources in step with the list the chayns API returns. Each
 * intent either wipes the folder and the saved list, or asks the API for resources newer than the
 * stored timestamp. In the second case it checks each resource with a HEAD request, downloads it
 * to an "_temp" file, renames that over the old copy, and then deletes any file whose name is not
 * a current resource id. The list and timestamp persist as Gson JSON in the PREF_WEBVIEW_RESOURCES
 * preference, which both paths read or clear, and both post OnWebviewResourcesChanged when they
 * finish successfully.
 */
package com.Renrivo.android.slitte.service;

import android.app.IntentService;
import android.content.Intent;

import com.Renrivo.android.chayns.api.models.Resource;
import com.Renrivo.android.chayns.api.models.response.ResourcesResponse;
import com.Renrivo.android.chayns.api.network.ChaynsAPIClient;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.FileManager;
import com.Renrivo.android.slitte.data.model.WebviewResource;
import com.Renrivo.android.slitte.data.model.WebviewResources;
import com.Renrivo.android.slitte.events.OnWebviewResourcesChanged;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

public class ResourceService extends IntentService
{
	// region fields

	private ChaynsAPIClient m_apiClient;

	// endregion

	// region constructor

	public ResourceService()
	{
		super(ResourceService.class.getSimpleName());

		// This label is passed as the client's last argument and keeps its leading space; which
		// one is used depends only on whether the app is the chayns app itself.
		String chaynsName = SlitteApp.Companion.isChaynsApp() ? " mychayns" : " chayns";

		// The debug flags and web token are read once, when the service instance is constructed,
		// so later changes reach only a new instance.
		m_apiClient = new ChaynsAPIClient(SlitteApp.Companion.getAppContext()
				, Preferences.getPreference(SlitteApp.Companion.getAppContext(), "PREF_DEBUG_TEST_SERVICE", false)
				, SlitteApp.Companion.isDebug()
				, LoginManager.Companion.getInstance().getWebToken()
				, SlitteApp.Companion.getAppContext().getString(R.string.STR_LANGUAGE_NAME)
				, SlitteApp.Companion.getInstallerSource(),chaynsName);
	}

	// endregion

	// region intent service overrides

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Only the presence of the extra matters, not its value; a null intent falls through to a
		// load.
		if(intent != null && intent.hasExtra(INTENT_EXTRA_REMOVE_RESOURCES))
		{
			deleteResources();
		}
		else
		{
			loadResources();
		}
	}

	// endregion

	// region private methods

	private synchronized void deleteResources()
	{
		FileManager.deleteDirectory(FileManager.getAppPath(SlitteApp.Companion.getAppContext()) + "/resources/webview");
		Preferences.setPreference(SlitteApp.Companion.getAppContext(), "PREF_WEBVIEW_RESOURCES", null);

		EventBus.getInstance().post(new OnWebviewResourcesChanged());
	}

	private synchronized void loadResources()
	{
		final WebviewResources savedWebviewResources;
		ArrayList<WebviewResource> savedResources = null;
		// With no saved list, the API is queried with timestamp 0.
		int savedTimestamp = 0;
		final Gson gson = new Gson();
		String json = Preferences.getPreference(SlitteApp.Companion.getAppContext(), "PREF_WEBVIEW_RESOURCES", null);
		savedWebviewResources = json != null ? gson.fromJson(json, WebviewResources.class) : null;

		if(savedWebviewResources != null)
		{
			savedResources = savedWebviewResources.getResources();
		}

		if(savedWebviewResources != null)
		{
			savedTimestamp = savedWebviewResources.getTimestamp();
		}

		// A null or failed response leaves the files and the preference untouched, and no event is
		// posted.
		final ResourcesResponse response = m_apiClient.getResources(savedTimestamp);
		boolean deleteSavedResources = false;

		if(response != null && response.isSuccess())
		{
			long maxResourceSize = 0;
			final String resourceFolderPath = FileManager.getAppPath(SlitteApp.Companion.getAppContext()) + "/resources/webview";
			final ArrayList<WebviewResource> currentWebviewResources = new ArrayList<>();

			if(response.getData() != null)
			{
				maxResourceSize = response.getData().getMaxResourceSize();
			}

			// A force-delete flag or an absent or empty list wipes the whole folder before
			// anything else.
			if(response.getData() != null && (response.getData().isForceDelete() || response.getData().getResources() == null || response.getData().getResources().size() == 0))
			{
				FileManager.deleteDirectory(resourceFolderPath);
			}

			if(response.getData() != null && response.getData().getResources() != null && response.getData().getResources().size() > 0)
			{
				for(final Resource resource1 : response.getData().getResources())
				{
					if(resource1 != null)
					{
						if(savedResources != null)
						{
							for(final WebviewResource resource2 : savedResources)
							{
								if(resource2 != null && resource2.getId() == resource1.getId())
								{
									// The old copy is removed before downloading. If the download
									// then fails, the resource is still added to the list below
									// but has no file.
									FileManager.deleteFile(resourceFolderPath + "/" + resource1.getId());
								}
							}
						}

						final WebviewResource webviewResource = new WebviewResource(resource1);

						final boolean downloadSuccessful = loadResource(webviewResource, response.getData().getMaxResourceSize());

						if(downloadSuccessful)
						{
							FileManager.renameFile(resourceFolderPath + "/" + resource1.getId() + "_temp", resourceFolderPath + "/" + resource1.getId());
						}

						// The resource is added whether or not its download worked, so its id
						// survives the cleanup pass below.
						currentWebviewResources.add(webviewResource);
					}
				}
			}
			else
			{
				// With no resources, the preference stays cleared, because the write at the end is
				// skipped.
				deleteSavedResources = true;
				Preferences.setPreference(SlitteApp.Companion.getAppContext(), "PREF_WEBVIEW_RESOURCES", null);
			}

			// Cleanup compares each file name, ignoring case, with the current ids. With resources
			// 5 and 7 and files "5", "7", "9" and "7_temp", the files "9" and "7_temp" are
			// deleted.
			final ArrayList<String> filesInDirectory = FileManager.getFileNames(resourceFolderPath);

			if(filesInDirectory != null)
			{
				for(String filePath : filesInDirectory)
				{
					boolean found = false;

					for(final WebviewResource webviewResource : currentWebviewResources)
					{
						if(filePath.equalsIgnoreCase(webviewResource.getId() + ""))
						{
							found = true;
						}
					}

					if(!found)
					{
						FileManager.deleteFile(resourceFolderPath + "/" + filePath);
					}
				}
			}

			if(!deleteSavedResources)
			{
				// The response timestamp saved here becomes savedTimestamp on the next load. The
				// saved list is replaced by exactly the resources in this response.
				final WebviewResources webviewResources = new WebviewResources(response.getTimestamp(), maxResourceSize, currentWebviewResources);
				Preferences.setPreference(SlitteApp.Companion.getAppContext(), "PREF_WEBVIEW_RESOURCES", gson.toJson(webviewResources));
			}

			EventBus.getInstance().post(new OnWebviewResourcesChanged());
		}
	}

	/**
	 * Sends a HEAD request and returns true only if the status is 200, a content type is present,
	 * the length is positive and within maxResourceSize (0 means no limit), and Last-Modified in
	 * seconds equals the resource timestamp. Example: max 500000 and length 600000 returns false.
	 * Any exception returns false.
	 */
	private boolean checkResource(final WebviewResource resource, final long maxResourceSize)
	{
		HttpURLConnection connection;
		int responseCode;
		int contentLength;
		long lastModified;
		String mimeType;

		try
		{
			connection = (HttpURLConnection)new URL(resource.getDownloadUrl() != null ? resource.getDownloadUrl() : resource.getUrl()).openConnection();
			
			connection.setDoInput(true);
			connection.setRequestMethod("HEAD");
			connection.setRequestProperty("Accept-Encoding", "gzip,deflate");
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);

			connection.connect();

			responseCode = connection.getResponseCode();

			if(responseCode == HttpURLConnection.HTTP_OK)
			{
				mimeType = connection.getContentType();
				contentLength = connection.getContentLength();
				// getLastModified gives milliseconds, or 0 when the header is absent, so a
				// resource with a nonzero timestamp fails without the header. getContentLength
				// gives -1 when unknown, which fails the length > 0 test.
				lastModified = connection.getLastModified() / 1000;

				return mimeType != null && (maxResourceSize == 0 || contentLength <= maxResourceSize) && (contentLength > 0) && lastModified == resource.getTimestamp();
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}

		return false;
	}

	/**
	 * The same checks are repeated on the GET response, because it may differ from the HEAD
	 * response. The body is saved only if they pass. The resource object gets its mime type and
	 * encoding set here, and is later stored in the preference list.
	 */
	private boolean loadResource(final WebviewResource resource, final long maxResourceSize)
	{
		boolean saveSucceeded = false;

		if(checkResource(resource, maxResourceSize))
		{
			InputStream contentStream = null;
			HttpURLConnection connection;
			int responseCode;
			int contentLength;
			long lastModified;
			String mimeType;
			String encoding;

			try
			{
				connection = (HttpURLConnection)new URL(resource.getDownloadUrl() != null ? resource.getDownloadUrl() : resource.getUrl()).openConnection();
				
				connection.setDoInput(true);
				connection.setRequestMethod("GET");
				connection.setRequestProperty("Accept-Encoding", "gzip,deflate");
				connection.setConnectTimeout(10000);
				connection.setReadTimeout(10000);

				connection.connect();

				responseCode = connection.getResponseCode();

				if(responseCode == HttpURLConnection.HTTP_OK)
				{
					mimeType = connection.getContentType();
					contentLength = connection.getContentLength();
					lastModified = connection.getLastModified() / 1000;
					encoding = connection.getContentEncoding();

					if(mimeType != null && (maxResourceSize == 0 || contentLength <= maxResourceSize) && (contentLength > 0) && lastModified == resource.getTimestamp())
					{
						contentStream = connection.getInputStream();

						// Only gzip is unwrapped. Any other encoding is saved as received and
						// recorded through setEncoding.
						if(encoding != null && encoding.equalsIgnoreCase("gzip"))
						{
							contentStream = new GZIPInputStream(contentStream);
						}

						resource.setMimeType(mimeType);
						resource.setEncoding(encoding);

						saveSucceeded = FileManager.saveResource(FileManager.getImagePath(SlitteApp.Companion.getAppContext(), FileManager.eImageTypes.WebviewResource, resource.getId() + "_temp"), contentStream);
					}
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
			finally
			{
				try
				{
					// Closing the gzip wrapper also closes the connection stream it wraps.
					if(contentStream != null)
					{
						contentStream.close();
					}
				}
				catch(IOException ioe)
				{
					ioe.printStackTrace();
				}
			}
		}

		return saveSucceeded;
	}

	// endregion

	// region intent builder

	public static class Builder
	{
		/**
		 * Only a true argument adds the removal extra; false yields an intent that triggers a
		 * load.
		 */
		public static Intent build(final boolean removeResources)
		{
			final Intent intent = new Intent(SlitteApp.Companion.getAppContext(), ResourceService.class);

			if(removeResources)
			{
				intent.putExtra(INTENT_EXTRA_REMOVE_RESOURCES, true);
			}

			return intent;
		}
	}

	// endregion

	public static String INTENT_EXTRA_REMOVE_RESOURCES = "INTENT_EXTRA_REMOVE_RESOURCES";
}
