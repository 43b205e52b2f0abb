/*
 * Turns each received broadcast into one empty message on the Handler passed in. It sends code 18
 * when the active network is a connected Wi-Fi network, and -1 in every other case, including when
 * there is no active network. The ConnectivityManager is fetched once, at construction, from the
 * application context.
 */
package app.network

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Handler
import com.example.util.Logger
import com.example.util.MyApplication

/**
 * 用于接收网络的广播，在网络状态发生变化时，接收者就可以监听到网络状态的变化。
 * 传入的Handler用于发送网络改变的消息
 */
class NetworkReceiver(handler: Handler) : BroadcastReceiver() {

    private val tag = "NetworkReceiver"

    private val handler: Handler

    private val connectivityManager: ConnectivityManager

    /**
     * The intent is never read; the network state is queried again from ConnectivityManager on
     * every call.
     */
    override fun onReceive(context: Context?, intent: Intent?) {

        // 获取当前网络连接状态的信息
        val networkInfo: NetworkInfo? = connectivityManager.getActiveNetworkInfo()

        // 如果本连接是wifi连接， 且处于wifi连接状态
        if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI && networkInfo.isConnected()) {
            handler.sendEmptyMessage(18)
            Logger.debug(tag, "网络连接成功")
        } else {
            handler.sendEmptyMessage(-1)
            Logger.debug(tag, "网络连接失败")
        }
    }

    init {
        this.handler = handler

        // 获取ConnectivityManager的实例
        connectivityManager = MyApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }
}
