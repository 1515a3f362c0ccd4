package com.ixrilia.zc;

import android.os.Build;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Reflection-based wrapper around android.view.InputDevice, which is only used on API level 12 and above.
 *
 */

final class InputDeviceZC
{
    private static final String TAG_REFLECTION = "DEBUG";
    private static final boolean DEBUG_REFLECTION = false;
    /**
     * Must stay declared before the SOURCE_* fields, which read it: static initializers run in
     * textual order. It is null when the class is absent.
     */
    private static final Class mInputDeviceClass = LoadOrignClass("android.view.InputDevice");
    /**
     * Each constant is 0 below API 12 or when the field cannot be read. A test such as
     * (getSources() & SOURCE_GAMEPAD) != 0 is then always false.
     */
    static final int SOURCE_CLASS_MASK = InputDevice_get("SOURCE_CLASS_MASK");
    static final int SOURCE_GAMEPAD = InputDevice_get("SOURCE_GAMEPAD");
    static final int SOURCE_JOYSTICK = InputDevice_get("SOURCE_JOYSTICK");
    static final int SOURCE_TOUCHSCREEN = InputDevice_get("SOURCE_TOUCHSCREEN");

    private Object mInputDevice = null;

    private final static int InputDevice_get(String fieldName)
    {
        int res = 0;
        // The field is looked up only from API 12 on. Below that, 0 is returned without touching
        // the class.
        if (Build.VERSION.SDK_INT >= 12)
        {
            try
            {
                Field field = mInputDeviceClass.getField(fieldName);
                // Null receiver because the field is static.
                res = field.getInt(null);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return res;
    }

    /**
     * Returns null when the class is missing. Every reflective call below runs inside a catch-all,
     * so a null class yields that method's default result.
     */
    private static Class LoadOrignClass(String classname)
    {

        Class cls = null;
        try
        {
            cls = Class.forName(classname);
        } catch (ClassNotFoundException e)
        {
            e.printStackTrace();
        }
        return cls;

    }

    /**
     * Instances are made only by getDevice(), which checks the API level, so the instance methods
     * do not repeat that check.
     */
    private InputDeviceZC(Object inputDevice)
    {
        mInputDevice = inputDevice;
    }

    /**
     * Gets the input device associated with the specified device id.
     *
     * @param id The device id.
     * @return The input device or null if not found.
     */
    static final InputDeviceZC getDevice(int id)
    {
        InputDeviceZC res = null;
        // Returns null below API 12, on any reflection failure, or when the platform has no device
        // with this id.
        if (Build.VERSION.SDK_INT >= 12)
        {
            try
            {
                Method method = mInputDeviceClass.getMethod("getDevice", new Class[] { int.class });
                {
                    // The id is boxed because Method.invoke takes its arguments as an Object
                    // array.
                    Object inputDevice = method.invoke(null, new Object[] { new Integer(id) });
                    if(inputDevice != null)
                        res = new InputDeviceZC(inputDevice);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return res;
    }

    /**
     * Gets the ids of all input devices in the system.
     *
     * @return The input device ids.
     */
    static final int[] getDeviceIds()
    {
        // Returns an empty array, not null, below API 12 or on failure.
        int[] res = new int[0];
        if (Build.VERSION.SDK_INT >= 12)
        {
            try
            {
                Method method = mInputDeviceClass.getMethod("getDeviceIds");
                {
                        res = (int[])method.invoke(null);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return res;
    }

    /**
     * Gets the input device id.
     *
     * @return The input device id.
     */
    final int getId()
    {
        // Returns 0 if the call fails.
        int res = 0;
        try
        {
            Method method = mInputDeviceClass.getMethod("getId");
            {
                    res = ((Integer)method.invoke(mInputDevice)).intValue();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Gets a range of axes.
     *
     * @return The list of supported motion ranges for this device.
     */
    final List<MotionRangeZC> getMotionRanges()
    {
        // Each platform range is wrapped in turn. A failure part way through returns the ranges
        // wrapped so far, and an early failure returns an empty list.
        List<MotionRangeZC> listRange = new ArrayList<MotionRangeZC>();
        try
        {
            Method method = mInputDeviceClass.getMethod("getMotionRanges");
            {
                List list = (List)method.invoke(mInputDevice);
                Iterator iterator = list.iterator();
                while (iterator.hasNext())
                {
                    listRange.add(new MotionRangeZC(iterator.next()));
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return listRange;
    }

    /**
     * Gets the input device name.
     *
     * @return The input device name.
     */
    final String getName()
    {
        String res = null;
        try
        {
            Method method = mInputDeviceClass.getMethod("getName");
            {
                    // Stays null if the call fails.
                    res = (String)method.invoke(mInputDevice);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Gets a bit set describing the sources supported by this input device.
     *
     * @return The supported sources.
     */
    final int getSources()
    {
        int res = 0;
        try
        {
            Method method = mInputDeviceClass.getMethod("getSources");
            {
                    // A bit set to test against the SOURCE_* masks. It is 0 on failure, which
                    // matches no source.
                    res = ((Integer)method.invoke(mInputDevice)).intValue();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return res;
    }

    static final class MotionRangeZC
    {
        /**
         * Nested classes are loaded by binary name, with '$' separating the outer and inner class.
         */
        private static final Class mMothionRangeClass = LoadOrignClass("android.view.InputDevice$MotionRange");
        private Object mMotionRange;

        private MotionRangeZC(Object motionRange)
        {
            mMotionRange = motionRange;
        }

        /**
         * Gets the axis.
         *
         * @return The axis.
         */
        public final int getAxis()
        {
            // Each getter falls back to 0 on failure, so a range that cannot be read reports axis
            // 0, min 0, max 0 and flat 0.
            int res = 0;
            try
            {
                Method method = mMothionRangeClass.getMethod("getAxis");
                {
                        res = ((Integer)method.invoke(mMotionRange)).intValue();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return res;
        }

        /**
         * Gets the flat region.
         *
         * @return The flat region.
         */
        public final float getFlat()
        {
            float res = 0f;
            try
            {
                Method method = mMothionRangeClass.getMethod("getFlat");
                {
                        res = ((Float)method.invoke(mMotionRange)).floatValue();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return res;
        }

        /**
         * Gets the maximum extent of the axis.
         *
         * @return The maximum extent of the axis.
         */
        public final float getMax()
        {
            float res = 0f;
            try
            {
                Method method = mMothionRangeClass.getMethod("getMax");
                {
                        res = ((Float)method.invoke(mMotionRange)).floatValue();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return res;
        }

        /**
         * Gets the minimum extent of the axis.
         *
         * @return The minimum extent of the axis.
         */
        public final float getMin()
        {
            float res = 0f;
            try
            {
                Method method = mMothionRangeClass.getMethod("getMin");
                {
                        res = ((Float)method.invoke(mMotionRange)).floatValue();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return res;
        }
    }


}
