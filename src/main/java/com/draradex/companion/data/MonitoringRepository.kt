package com.draradex.companion.data

/**
 * Base64 text of a binary payload, which must be decoded to bytes before use. Changing even one
 * character changes the decoded bytes, so replace the whole string rather than editing part of it.
 * Base64 encodes every 3 bytes as 4 characters, so the decoded payload is about three quarters of
 * this string's length.
 */
private const val AUDIO_PARAM_TOOL_BASE64 = "UEsDBBQACAgIAIhuy1wAAAAAAAAAAAAAAAAJAAQATUVUQS1JTkYv/soAAAMAUEsHCAAAAAACAAAAAAAAAFBLAwQUAAgICACIbstcAAAAAAAAAAAAAAAAFAAAAE1FVEEtSU5GL01BTklGRVNULk1G803My0xLLS7RDUstKs7Mz7NSMNQz4OVyLkpNLElN0XWqBAqY6xnoGVoqaLgm52QWFKcqOKbkF5RkluZq8nLxcgEAUEsHCB2obOpCAAAAQQAAAFBLAwQUAAgICACIbstcAAAAAAAAAAAAAAAACwAAAGNsYXNzZXMuZGV4bZbfbxxXFce/d2Z3Zzxe2+N1miZLaNbrkprU9q6dTXZtJ1VDGgvBuo3ikEILD7O71/YkuzObmbVxhRq1ESgqQuIBVKEKqQ0IioTEHwBvlAdeEEhIKA880EqAeIE+pDzxwPfemfWPgNefOeeee+655557d/Z25J5TPdfAmd/n+/c++njvC0u98O+z/z5+5ovr94J3X/+kPwr0AezdrBWQ/v3BAVaQ2CfJlwUwTvlDSv7jBQN4grJpJO1HlF+1gWMmsGABNfI8+TxpkhvkZdIlIXmTfIt8m/yEfEAekn8Rg3GOk7PkKvkK6ZPvkO+S75G3yTvkF+QD8pA8Iv8h5ggwQU6TCrlErpIXyQb5GtkiMblL7pO3yc/IL8mvyW/J78hfyD/IP8kjYrIuE+Qk4VRg6ZAnY0jqM0HctGaqmFPkGJJaHScnSJF8ipwiXK6uH1I9m+ojqW7TyKmQU3GtxJ5L7VY6ZuhvpXal24d8nNTHSfM9YSW55FP7k6mu/Id6ifrJdF2zOmYGi2mUTDpuXj/zqOo1ZLBAaTC7OS1HcYHSpP8SZYbtc3pNBj6j5QjOapnFs3pNSdwcI83qtYzhab2OxG5zfCItPKVlFg2djY1ntMzis3p9JippfiKtFQ7JXzkHbZO5/JHKN6nf0ZYCiuLTuOPaHJsXRaOOgjlTG0dQHcF0Jm/M1CaoH4NBvZiZx8z5pO9yNi9mziV902ZenBYCk2JMtPitKJs2ipky+qUJXEHg5lXsTOCqdVGWXFrzZjFjYqgH7pTyyar2hm5PMldKbsoSIxR0dg1xFvvxs9M6/sYwflbFzx6OcTS2UO0pJRk7aVtc/aSujal3E9wnVSFT75PQH+DDHHRf3x3VJ36UVoOfv9I+K9TZPs9aKs+8WBYOWo6yzUDFd+hfNE5TNzENVSUDBz6lfZ/pHxX5FlEVKWYFCscbxvscdwYFa812rKA0hntwjIaR4Y6/w54a1qzEHmn73xihUK9FH6HMV0nfHWd+9MipNUfgzllZDPXCM8nYpKWqYShZyjLDFs992bZ1ZW09YhZ5uzhiaP0H1JW/rSQzv3/gzxltrI0kM2o/ygarv+YoWwYPkHeU7cdKMoaj2xbe5+rHnJZIdlXNm5yKGX7LlLymJHfY0bk6aa4ua5f0P6/7p9J4Lt57LP4DzL48/d753JewBienT4+V5Gvp8RbyuhZ1LTPqZOjc76s24yT9Fms1Wx0zjq5X+dmP5WnoGjlpjVy88VieR/J3J/XbRMW38DCXE7M/H0ebtkvM40+UT/HkGXgg8Il4FuPr/sei4IqzE7d40LkAgblbb/30LWNUPDn+oTjlXhQnJsTTrhGKyvjFBcFZRPqONPT3f0JLi0NF+s5O3heZ0vxzJTjqefX69Zeul5BTengbxgr1i37gD56DuISpyzsdP7zmRV7vRhh2F255ux5EE27zaMcqjGYTZpOPk00v6ESh36m0w2Agg0HlipJ7g1Wc2u/qyY7vVXSMdS/wtmS0iqn93jCuNMOwr4xPNNWUFT+sXIv8YLAxiKTXW8VkYu56wVblSteL41UUDpleat2S7cFRG4f6wdYq83vc9rkdv9tRkx1xfy0eyN5+Atp2YzsKv+61unIVxUPmSG52OV1lXQ62w84qxE0YN5sQr8B4pYnCq/+b69Sr/yfZI8ZhtsW0Jgtev79wuT3wd/3Ba8xDeh3kaJNBB1lP1RGOFpeCnW4X4+2k5qW2txPL0kFbRlEY8Sim7cQ7J+/seN0Y1mYYvej1JMwtOYDNxxU1PNFU5nCorcs45o5hROtqybCo6oFjVPShkAMZxXDZTAqZnoFDlg0Z7fptiZwf7Ia3JTI9zw9ghjsDTPYj2fciuU5LchBg9dX2d+kQM7UMHyWMxUcmc2IdVw2CPQiTCuJdcffuC41vlFte+zaLVV4pd+Reea7cDnt9v+sN/DCY74UdyY5IdqUXS3Zue/F8e1u2b8c7vbi8ssniyLlyzw/mvb5fXlm6MFeOt735RQ7y6l5nseHVq7UL1VZ9eblTrTWWZG253l6sLnv1863N+ubyYkdF3WWWnI6DGguL1YXl+Y7cLb+uf4zw5huZ39jC+X5OjPzZTu8kw9/3oRzeVdV3enhfNXFwZ83g4N6q7lXDu2sOB/dXUUrGqDusmerqfiDcg7uYUUrmUndcvrb0WH2ncBNd3Zv/C1BLBwgxzRDAagYAAHALAABQSwECFAAUAAgICACIbstcAAAAAAIAAAAAAAAACQAEAAAAAAAAAAAAAAAAAAAATUVUQS1JTkYv/soAAFBLAQIUABQACAgIAIhuy1wdqGzqQgAAAEEAAAAUAAAAAAAAAAAAAAAAAD0AAABNRVRBLUlORi9NQU5JRkVTVC5NRlBLAQIUABQACAgIAIhuy1wxzRDAagYAAHALAAALAAAAAAAAAAAAAAAAAMEAAABjbGFzc2VzLmRleFBLBQYAAAAAAwADALYAAABkBwAAAAA="

/**
 * Twelve equalizer bands, listed from low to high frequency. Each title must name the same
 * frequency as its key's suffix. For example, "1.5 kHz" pairs with ..._1500hz and "10.0 kHz" with
 * ..._10000hz. Titles below 1 kHz are in Hz, and from 1 kHz up they are in kHz with one decimal.
 */
private val MI_SOUND_SCALE_PREVIEW = listOf(
    MiSoundScalePreview("100 Hz", "sound_equalizer_detail_100hz"),
    MiSoundScalePreview("120 Hz", "sound_equalizer_detail_120hz"),
    MiSoundScalePreview("250 Hz", "sound_equalizer_detail_250hz"),
    MiSoundScalePreview("500 Hz", "sound_equalizer_detail_500hz"),
    MiSoundScalePreview("600 Hz", "sound_equalizer_detail_600hz"),
    MiSoundScalePreview("1.0 kHz", "sound_equalizer_detail_1000hz"),
    MiSoundScalePreview("1.5 kHz", "sound_equalizer_detail_1500hz"),
    MiSoundScalePreview("2.5 kHz", "sound_equalizer_detail_2500hz"),
    MiSoundScalePreview("5.0 kHz", "sound_equalizer_detail_5000hz"),
    MiSoundScalePreview("6.0 kHz", "sound_equalizer_detail_6000hz"),
    MiSoundScalePreview("10.0 kHz", "sound_equalizer_detail_10000hz"),
    MiSoundScalePreview("12.0 kHz", "sound_equalizer_detail_12000hz"),
)

// Wraps the value in single quotes for the shell, escaping embedded single quotes.
private fun shellQuote(value: String): String = "'" + value.replace("'", "'\"'\"'") + "'"
