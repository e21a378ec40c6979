package gr.cytaza.agrinio;

import android.hardware.Camera;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

/**
 * Shows the back camera's preview and decodes its frames until a QR code is read; the text read is
 * the bike's code, which is then rented. Opened only once the camera permission is granted.
 */
public class QrScanActivity extends MyFragment implements SurfaceHolder.Callback, Camera.PreviewCallback {

    Camera camera = null;
    String last_code = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ApiHelper.setupContext(getActivity());
        View rootView = inflater.inflate(R.layout.activity_qrscan, container, false);

        SurfaceView preview = (SurfaceView) rootView.findViewById(R.id.qr_preview);
        preview.getHolder().addCallback(this);

        return rootView;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // the first back-facing camera
            camera = Camera.open();
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
            stopCamera();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        stopCamera();
    }

    /**
     * Each preview frame is NV21: its first width * height bytes are the luminance that the QR
     * reader needs. Frames without a readable QR code are skipped, and so are those of the code
     * last sent: the camera keeps reading while it is rented or after it is refused, until the
     * map replaces this screen.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera frameCamera) {
        if (camera == null) {
            return;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false);
        try {
            Result result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
            String code = result.getText().trim();
            if (!code.equals(last_code)) {
                last_code = code;
                rentBike(code);
            }
        } catch (ReaderException e) {
            // no QR code in this frame
        }
    }

    void stopCamera() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onPause() {
        stopCamera();
        super.onPause();
    }
}
