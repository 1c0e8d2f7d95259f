/*
 * Holds string constants for package-name segments, using nested annotation types only as
 * namespaces. Common gives the first-level segments, while AUV and KBS each give second- and
 * third-level segments. Annotation members with initializers are implicitly public static final,
 * so each value is a compile-time constant read as, for example,
 * PackageAstrict.KBS.Third.THIRD_PGE.
 */
package com.ralnovo.annotation;

/**
 * 
 * 包名约束
 * 
 *
 */
public @interface PackageAstrict
{
    /**
     * 通用
     */
    @interface Common
    {
        /**
         * 一级域名
         */
        String COM = "com";
        
        /**
         * 一级域名
         */
        String NET = "net";
    }
    
    /**
     * AUV offers two constants at each of its two levels.
     */
    @interface AUV
    {
        
        /**
         * 二级域名
         */
        @interface Second
        {
            /**
             * 二级域名
             */
            String SECOND_PGE1 = "landeren";
            
            /**
             * 二级域名
             */
            String SECOND_PGE2 = "auv";
        }
        
        /**
         * 三级域名
         */
        @interface Third
        {
            /**
             * 三级域名
             */
            String THIRD_PGE1 = "auvandroid";
            
            /**
             * 三级域名
             */
            String THIRD_PGE2 = "hardwaretest";
            
        }
    }
    
    /**
     * KBS has a single constant at each level.
     */
    @interface KBS
    {
        /**
         * 二级域名
         */
        @interface Second
        {
            /**
             * 二级域名
             */
            String SECOND_PGE = "rfidstar";
        }
        
        /**
         * 三级域名
         */
        @interface Third
        {
            /**
             * 三级域名
             */
            String THIRD_PGE = "insulationcabinet";
            
        }
    }
}
