/*
 * Runs a background thread that, about once an hour, reads the stored master module list, takes
 * the version of the entry with one module id and compares it with a fixed version string. The
 * worker fills the shared upgradeInfo and posts a coded Message to handler, which opens
 * UpgradeHintActivity or shows a toast and exits the app two seconds later. The checker starts in
 * onCreate, before onStartCommand stores the shop id, and stops only through its flag, which the
 * loop reads after each wait.
 */
package cn.dradeno.like3phone.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import cn.dradeno.like3phone.R;
import cn.dradeno.like3phone.activity.UpgradeHintActivity;
import cn.dradeno.like3phone.application.ActivityStack;
import cn.dradeno.like3phone.bean.sysModule.SysModules;
import cn.dradeno.like3phone.bean.sysModule.SysModulesApp;
import cn.dradeno.like3phone.bean.sysModule.SysModulesData;
import cn.dradeno.like3phone.bean.sysModule.UpgradeInfo;
import cn.dradeno.like3phone.helper.JsonUtil;
import cn.dradeno.like3phone.helper.ToastHelper;
import cn.dradeno.like3phone.member.MemberOper;
import java.util.List;

/**
 * 后台升级检查服务
 */
public class CheckUpgradeService extends Service
{
	/**
	 * One hour: 1000 × 60 × 60 = 3,600,000 ms between checks while the version matches.
	 */
	private static int checkIntervalMillis = 1000 * 60 * 60;
	private UpgradeChecker upgradeChecker;
	/**
	 * One object reused across checks; the worker writes URL prefix, version and SHA-1 into it and
	 * passes this same instance as msg.obj.
	 */
	private UpgradeInfo upgradeInfo = new UpgradeInfo();
	private int shopId;

	@Override
	public void onCreate()
	{
		super.onCreate();
		upgradeChecker = new UpgradeChecker();
		Thread thread = new Thread(upgradeChecker);
		thread.start();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		shopId = intent.getIntExtra("EXTRA_SHOP", 0);

		return Service.START_REDELIVER_INTENT;
	}

	@Override
	public void onDestroy()
	{
		// Only sets the flag; a checker asleep in its hourly wait keeps running until that wait
		// ends.
		upgradeChecker.stop();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent arg0)
	{
		return null;
	}

	/**
	 * Built without a Looper argument, so it binds to the looper of the thread creating the
	 * service, and handleMessage runs there rather than on the checker thread.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// 13011: force upgrade
			if (msg.what == 13011)
			{
				final UpgradeInfo info = (UpgradeInfo) msg.obj;
				Intent intent = new Intent(CheckUpgradeService.this, UpgradeHintActivity.class);
				String hintMsg = getResources().getString(R.string.version_force_upgrade, info.getVersion());
				intent.putExtra("hint", hintMsg);
				// type 1 here and 0 in the optional branch tell UpgradeHintActivity whether the
				// upgrade is forced.
				intent.putExtra("type", 1);
				intent.putExtra("upgradeinfo", info);
				// A service has no activity task of its own, so starting an activity from it needs
				// a new task.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
			// 13012: optional upgrade
			else if (msg.what == 13012)
			{
				final UpgradeInfo info = (UpgradeInfo) msg.obj;
				Intent intent = new Intent(CheckUpgradeService.this, UpgradeHintActivity.class);
				String hintMsg = getResources().getString(R.string.version_cancel_upgrade, info.getVersion());
				intent.putExtra("hint", hintMsg);
				intent.putExtra("type", 0);
				intent.putExtra("upgradeinfo", info);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
			// 13010: no license
			else if (msg.what == 13010)
			{
				ToastHelper
						.showToast(
								getResources().getString(R.string.no_license),
								getApplicationContext(), CheckUpgradeService.this
										.getClass().getCanonicalName());
				// The exit runs on a separate thread after a two-second sleep so the toast can
				// show first and the handler's thread is not blocked.
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							Thread.sleep(2000);
							ActivityStack.getInstance().exitApp(getApplicationContext());
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
					}
				}).start();
			}
			else
			{
				ToastHelper.showToast(getResources().getString(R.string.other_error),
						getApplicationContext(),
						CheckUpgradeService.this
								.getClass().getCanonicalName());
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							Thread.sleep(2000);
							ActivityStack.getInstance().exitApp(getApplicationContext());
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
					}
				}).start();
			}

		}
	};

	private class UpgradeChecker implements Runnable
	{
		private boolean stopped = false;

		@Override
		public void run()
		{
			while (!stopped)
			{
				// Holds the checker's own monitor for the whole pass, sleep included; stop() is
				// not synchronized, so it is never held up by this.
				synchronized (this)
				{
					// A fresh message each pass; it is only sent when the version is missing or
					// differs.
					Message msg = handler.obtainMessage();
					String masterModules = MemberOper.getMasterModules();
					if (!masterModules.isEmpty())
					{
						SysModules modules = JsonUtil.fromJson(masterModules, SysModules.class);
						SysModulesData data = modules.getData();
						upgradeInfo.setUrlPrefix(data.getUrlPrefix());
						List<SysModulesApp> appArray = data.getApps();
						String version = "";

						// If several entries carry the module id, the last one's version and SHA-1
						// win.
						for (SysModulesApp app : appArray)
						{
							if (app.getModuleId().equals("LK3_APP_POS_PLUS"))
							{
								version = app.getVersion();
								upgradeInfo.setVersion(version);
								upgradeInfo.setSha1(app.getSha1());
							}
						}

						// No matching entry leaves version empty, which is reported as code 13010
						// and ends the loop.
						if (version.isEmpty())
						{
							msg.what = 13010;
							msg.sendToTarget();
							stop();
						}
						else if (!"1.0.840".equals(version))
						{
							// Any version other than the fixed string, newer or older, sends the
							// forced upgrade message and ends checking.
							msg.what = 13011;
							msg.obj = upgradeInfo;
							msg.sendToTarget();
							stop();
						}
						else
						{
							sleep(checkIntervalMillis);
						}
					}
					else
					{
						// no master modules: wait once, then stop checking
						sleep(checkIntervalMillis);
						break;
					}
				}
			}
		}

		/**
		 * An interrupt just ends the wait early; the loop then checks the flag and carries on.
		 */
		private void sleep(long millis)
		{
			try
			{
				Thread.sleep(millis);
			}
			catch (InterruptedException ex)
			{
			}
		}

		public void stop()
		{
			stopped = true;
		}
	}
}
